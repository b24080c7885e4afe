// Stand-in of the host platform: a page as its plug-ins and helpers see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    /** Another open page, by its page id; null when it is not open. */
    IFormView getViewNoPlugin(String pageId);

    IDataModel getModel();

    Control getControl(String key);

    String getPageId();

    /** Sends what was set on that page's controls to its client. */
    void sendFormAction(IFormView view);

    IPageCache getPageCache();

    /** Changes how a control shows; "fc" is its fore colour, blank for none. */
    void updateControlMetadata(String key, Map<String, Object> config);
}
