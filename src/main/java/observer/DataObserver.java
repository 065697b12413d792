package observer;

import androidx.lifecycle.Observer;

/**
 * An observer of a view model's result.
 */
public abstract class DataObserver<T> implements Observer<T> {
}
