/*
 * Declares how several input Data objects are combined into one; TAG labels its log lines.
 */
package app.work;

import androidx.work.Data;
import androidx.work.Logger;

import java.util.List;

public abstract class InputMerger {
    public static final String TAG = Logger.tagWithPrefix("InputMerger");

    public abstract Data merge(List<Data> inputs);
}
