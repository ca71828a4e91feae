/*
 * Supplies the drawables for img tags in text rendered by Html.fromHtml. The source "err" maps to
 * the error drawable and "ok" to the finish drawable, each sized to its intrinsic dimensions.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.text.Html;

import com.norsavo.Link2SD.LinkConfirm;
import com.norsavo.Link2SD.R;

/** Image getter that supplies the status icons used in the
 * HTML-formatted result text.
 */
public class StatusImageGetter implements Html.ImageGetter {
    
    final LinkConfirm confirm;
    
    public StatusImageGetter(LinkConfirm confirm) {
        this.confirm = confirm;
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable icon = null;
        
        try {
            int resource;
            if (source.equals("err")) {
                resource = R.drawable.miaposi_error;
            } else if (source.equals("ok")) {
                resource = R.drawable.miaposi_finish;
            } else {
                // Any other source gets null, and no drawable is loaded.
                return icon;
            }
            
            icon = this.confirm.getResources().getDrawable(resource);
            // Without setBounds the drawable would have an empty size and could not be drawn
            // inline. Any exception, including one from a null source, leaves icon null.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        } catch (Exception e) {
            // ignore
        }
        
        return icon;
    }

}
