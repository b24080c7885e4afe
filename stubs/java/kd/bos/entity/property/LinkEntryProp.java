// Stand-in of the host platform: the link-entry property. No metadata here makes one; the module
// only tests values against it.
package kd.bos.entity.property;

public class LinkEntryProp {
}
