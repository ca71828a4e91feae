package unnamed;

import android.content.Context;
import android.content.DialogInterface;

class SdExtConfirmListener implements DialogInterface.OnClickListener {
	
	final SdExtCleanupTask task;
	
	SdExtConfirmListener(SdExtCleanupTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		new SdExtCleanupTask2(task).execute(new Context[]{task.owner.context});
	}
	
}
