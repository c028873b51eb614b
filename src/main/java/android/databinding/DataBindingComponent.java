package android.databinding;

/**
 * Stands in for the data-binding compiler's output (no data-binding compiler runs in this build):
 * the compiler generates this interface for every app; this app has no instance binding adapters,
 * so it is empty. DataBindingUtil and ViewDataBinding (library 1.3.1) refer to it.
 */
public interface DataBindingComponent {
}
