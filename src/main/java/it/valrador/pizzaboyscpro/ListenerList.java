package it.valrador.pizzaboyscpro;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of one kind; fireEvent hands each of them to a FireHandler. A copy-on-write list lets
 * the events fire from the background threads that open ROMs.
 */
public class ListenerList<L> {
    private final List<L> listenerList = new CopyOnWriteArrayList<>();

    public interface FireHandler<L> {
        void fireEvent(L listener);
    }

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public void add(L listener) {
        listenerList.add(listener);
    }

    public void remove(L listener) {
        listenerList.remove(listener);
    }

    public void fireEvent(FireHandler<L> fireHandler) {
        for (L listener : listenerList) {
            fireHandler.fireEvent(listener);
        }
    }
}
