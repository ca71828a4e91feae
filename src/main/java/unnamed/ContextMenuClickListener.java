/*
 * Opens the held App's context menu for whichever view was clicked.
 */
package unnamed;

import android.view.View;

import com.norsavo.Link2SD.App;

public class ContextMenuClickListener implements View.OnClickListener
{
	final App app;

	public ContextMenuClickListener(App app)
	{
		this.app = app;
	}

	@Override
	public void onClick(View v)
	{
		this.app.openContextMenu(v);
	}
}
