/*
 * Dialog click handler that starts an AppOperationTask for its stored package and operation code,
 * passing the manager's context as the only task parameter. A new task is built on each click
 * because an AsyncTask instance can run only once.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

class OperationClickListener implements DialogInterface.OnClickListener {
    final AppLinkManager owner;
    final PackageEntry item;
    final int operation;

    OperationClickListener(AppLinkManager owner, PackageEntry item, int operation)
    {
        super();
        this.owner = owner;
        this.item = item;
        this.operation = operation;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        new AppOperationTask(owner, item, operation).execute(new Context[] { owner.context });
    }
}
