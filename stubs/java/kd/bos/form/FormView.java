// Stand-in of the host platform: an open page, and the host's part of showing one. A bill's page
// gets a control for each field and a grid for each entry; a form's page gets the controls and
// plug-ins of its metadata, whose plug-ins get registerListener, then beforeBindData. click,
// searchEnter and close come as the client would send them. Colours set on a page's fields and
// cells are kept as marks; the marks sent to its client are what getSentMarks gives.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {

    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    private final String pageId;
    private final FormShowParameter showParameter;
    private final DynamicObject data;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<AbstractFormPlugin> plugIns = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, String> marks = new TreeMap<>();
    private Map<String, String> sentMarks = new TreeMap<>();

    private FormView(String pageId, Map<String, Object> customParams, DynamicObject data) {
        this.pageId = pageId;
        this.showParameter = new FormShowParameter(customParams);
        this.data = data;
        PAGES.put(pageId, this);
    }

    public static FormView showBill(String pageId, DynamicObject bill) {
        FormView view = new FormView(pageId, new HashMap<>(), bill);
        view.addControls(bill.getDataEntityType());
        return view;
    }

    private void addControls(IDataEntityType type) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof ICollectionProperty) {
                controls.put(prop.getName(), new EntryGrid(prop.getName(), marks));
                addControls(((ICollectionProperty)prop).getItemType());
            } else {
                controls.put(prop.getName(), new Control(prop.getName()));
            }
        }
    }

    public static FormView showForm(String formId, String pageId, Map<String, Object> customParams) {
        FormView view = new FormView(pageId, customParams, new DynamicObject(EntityMetadataCache.getDataEntityType(formId)));
        JsonNode meta = EntityMetadataCache.getMetadata(formId);
        meta.path("controls").fields().forEachRemaining(c -> {
            String type = c.getValue().asText();
            view.controls.put(c.getKey(), "treeview".equals(type) ? new TreeView(c.getKey())
                : "search".equals(type) ? new Search(c.getKey())
                : "label".equals(type) ? new Label(c.getKey()) : new Control(c.getKey()));
        });
        for (JsonNode className : meta.path("plugins")) {
            try {
                AbstractFormPlugin plugIn =
                    (AbstractFormPlugin)Class.forName(className.asText()).getDeclaredConstructor().newInstance();
                plugIn.setView(view);
                view.plugIns.add(plugIn);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        EventObject event = new EventObject(view);
        // Only these two opening events reach the plug-ins in this stub. The platform's page
        // opening also raises later ones, such as afterBindData, which no plug-in gets here.
        view.plugIns.forEach(p -> p.registerListener(event));
        view.plugIns.forEach(p -> p.beforeBindData(event));
        return view;
    }

    public void click(String key) {
        Control control = controls.get(key);
        control.getClickListeners().forEach(l -> l.click(new EventObject(control)));
    }

    public void searchEnter(String key, String text) {
        Search search = (Search)controls.get(key);
        search.getEnterListeners().forEach(l -> l.search(new SearchEnterEvent(search, text)));
    }

    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugIns.forEach(p -> p.beforeClosed(event));
        PAGES.remove(pageId);
    }

    public Map<String, String> getSentMarks() {
        return sentMarks;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            @Override
            public DynamicObject getDataEntity(boolean includeEntries) {
                return data;
            }

            @Override
            public Object getValue(String key) {
                return data.get(key);
            }

            @Override
            public void setValue(String key, Object value) {
                Object oldValue = data.get(key);
                data.set(key, value);
                PropertyChangedArgs args = new PropertyChangedArgs(data.getDataEntityType().getProperty(key),
                    new ChangeData[] {new ChangeData(oldValue, data.get(key))});
                plugIns.forEach(p -> p.propertyChanged(args));
            }
        };
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void sendFormAction(IFormView view) {
        FormView page = (FormView)view;
        page.sentMarks = new TreeMap<>(page.marks);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        // Only the "fc" key is read here, and any other keys of the config are ignored. The
        // platform applies those other keys to the control too.
        Object color = config.get("fc");
        if (color == null || color.toString().isEmpty()) {
            marks.remove(key);
        } else {
            marks.put(key, color.toString());
        }
    }
}
