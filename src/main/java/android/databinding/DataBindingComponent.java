package android.databinding;

/**
 * The app's binding component type (the role the data binding compiler's generated interface plays).
 * No layout here uses instance binding adapters, so it declares nothing.
 */
public interface DataBindingComponent {
}
