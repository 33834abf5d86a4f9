/*
 * An empty class that declares no fields, methods or constructors.
 */
package gov.va.vamf.vavideoconnect;

public class DataBindingTriggerClass {
}
