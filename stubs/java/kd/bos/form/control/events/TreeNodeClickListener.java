// Stand-in of the host platform: gets the clicks on a tree view's nodes; no client clicks them here.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
