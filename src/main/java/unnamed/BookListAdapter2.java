package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.selrefen.ereader.bean.RecommandBookEntity;

import java.util.List;

/**
 * Placeholder for the grids of recommended books and books by the same author, which the issue
 * "Rate, review and share" writes.
 */
public class BookListAdapter2 extends ArrayAdapter<RecommandBookEntity> {

	public BookListAdapter2(Context context, List<RecommandBookEntity> books) {
		super(context, 0, books);
		throw new UnsupportedOperationException("Rate, review and share");
	}
}
