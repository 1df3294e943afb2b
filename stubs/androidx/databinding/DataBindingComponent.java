// Stand-in for the interface that Android's data binding compiler generates in each app (the app has
// no binding adapters, so it is empty); the data binding runtime and AppBinderMapper name it.
package androidx.databinding;

public interface DataBindingComponent {
}
