/*
 * Keeps one process-wide map from event name to an ordered list of listeners, and calls each
 * listener of a name when that name is fired, passing the name and a string payload. The same bus
 * is shared through getInstance.
 */
package cn.soldevex.edu.client.event;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ClClientEventBus
{
    private static volatile ClClientEventBus _instance = null;
    private static volatile Object          _lock = new Object();
    private Hashtable<String, List<ClClientEventListener>> _eventMap = new Hashtable<String, List<ClClientEventListener>>();

    /**
     * Creates the instance lazily on the first call; the lock is taken on every call.
     */
    public static ClClientEventBus getInstance()
    {
        synchronized (_lock)
        {
            if (_instance == null)
            {
                _instance = new ClClientEventBus();
            }
        }
        return _instance;
    }

    public void fireEvent(String event, String data)
    {
        // Unknown names fire nothing, and the values the listeners return are ignored.
        if (!_eventMap.containsKey(event)) return;
        List<ClClientEventListener> list = _eventMap.get(event);
        // A copy is iterated, so a listener may register or unregister for this same event during
        // the callback.
        for (ClClientEventListener l : new ArrayList<ClClientEventListener>(list))
        {
            l.onClientEvent(event, data);
        }
    }

    public void registerEventListener(String event, ClClientEventListener eventListener)
    {
        if (!_eventMap.containsKey(event))
        {
            _eventMap.put(event, new ArrayList<ClClientEventListener>());
        }
        // Duplicates are found with equals, so a listener appears at most once per name.
        if (_eventMap.get(event).indexOf(eventListener) >= 0) return;
        _eventMap.get(event).add(eventListener);
    }

    public void unregisterEventListener(String event, ClClientEventListener eventListener)
    {
        // Removing a listener leaves an empty list in the map rather than deleting the name.
        if (!_eventMap.containsKey(event)) return;
        if (_eventMap.get(event).indexOf(eventListener) >= 0)
        {
            _eventMap.get(event).remove(eventListener);
        }
    }
}
