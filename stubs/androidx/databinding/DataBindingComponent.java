// A stand-in for the data-binding runtime, because it's not served: the component type the
// bindings are handed (the build generates it with getters for instance binding adapters; this
// app has none).
package androidx.databinding;

public interface DataBindingComponent {
}
