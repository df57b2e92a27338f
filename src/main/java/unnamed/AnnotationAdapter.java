package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Placeholder for the list of highlights or notes, which the issue "Highlights, notes and
 * bookmarks" writes.
 */
public class AnnotationAdapter extends ArrayAdapter<Annotation> {

	public AnnotationAdapter(Context context, ArrayList<Annotation> annotations, boolean notes) {
		super(context, 0, annotations);
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}

	public void setRecalculating(boolean recalculating) {
		throw new UnsupportedOperationException("Highlights, notes and bookmarks");
	}
}
