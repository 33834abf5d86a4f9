/*
 * An empty final class that declares no fields, methods or constructors.
 */
package gov.va.vamf.vavideoconnect;

public final class MainApplication_ComponentTreeDeps {
}
