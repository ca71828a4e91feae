/*
 * Starts the layout animation of Link2SD's plus animation layout. MainHandler posts it 6 and 12
 * seconds after handling message 9.
 */
package unnamed;

import com.norsavo.Link2SD.Link2SD;

class LayoutAnimationRunnable implements Runnable {

    final MainHandler handler;
    final Link2SD activity;

    LayoutAnimationRunnable(MainHandler handler, Link2SD activity) {
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void run() {
        Link2SD.getPlusAnimLayout(activity).startLayoutAnimation();
    }
}
