/*
 * Loads pages of the newest coupons. It takes no configuration, so init does nothing and the id
 * slot of the task gets Constants.UNDEFINED.
 */
package pl.brilevio.brilevio.datasource.qpons;

import java.io.Serializable;

import pl.brilevio.brilevio.async.QponsListAsyncTask;
import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.Obtainer;
import pl.brilevio.brilevio.util.Constants;
import pl.brilevio.brilevio.util.QponListType;

public class NewestProvider implements DataProvider {

    private ProviderCommon<Void, Void> _common = new ProviderCommon<Void, Void>();

    /**
     * Any parameter, null included, is ignored.
     */
    public void init(Serializable parameter) {
	}

    public void onDownload(Obtainer obtainer, int page, int size) {
        QponsListAsyncTask
                asyncTask = new QponsListAsyncTask(_common.getListener(), QponListType.NEWEST, Constants.UNDEFINED,
                page, size);
        // Cancels the previous request and binds this obtainer before the task starts.
        _common.setObtainer(obtainer, asyncTask);
        asyncTask.execute();
    }

    public void onCancel() {
        _common.onCancel();
    }
}
