package unnamed;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog button handler that starts an AppOperationTask for the stored item and operation code,
 * passing the owner's context.
 */
class OperationClickListener implements DialogInterface.OnClickListener {
    final AppLinkManager owner;
    final PackageEntry item;
    final int operation;

    OperationClickListener(AppLinkManager s, PackageEntry p, int i)
    {
        super();
        owner = s;
        item = p;
        operation = i;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        new AppOperationTask(owner, item, operation).execute(new Context[] { owner.context });
    }
}
