/*
 * Marker interface that adds nothing to BaseView, so its contract is exactly BaseView's.
 */
package unnamed;

public interface BookListContract extends BaseView {
}
