package unnamed;

/**
 * Base of the view contracts (BookListContract); declares nothing.
 */
public interface BaseView {
}
