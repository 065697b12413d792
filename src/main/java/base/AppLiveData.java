package base;

import androidx.lifecycle.MutableLiveData;

/**
 * LiveData the view models publish on: emit from the main thread, update from any thread.
 */
public class AppLiveData<T> extends MutableLiveData<T> {

    public void emit(T value) {
        setValue(value);
    }

    public void update(T value) {
        postValue(value);
    }
}
