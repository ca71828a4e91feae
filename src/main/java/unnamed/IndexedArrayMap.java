/*
 * Adds the java.util.Map view methods to SimpleArrayMap. The key, value and entry views all come
 * from one MapCollections adapter, created on first use and then reused.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class IndexedArrayMap extends SimpleArrayMap
  implements Map
{
  MapCollections collections;

  private MapCollections getCollections()
  {
	  if (collections == null) {
		  collections = new ArrayMapCollections(this);
	  }
	  return this.collections;
  }

  public Set entrySet()
  {
	  return getCollections().getEntrySet();
  }

  public Set keySet()
  {
	  return getCollections().getKeySet();
  }

  public void putAll(Map map)
  {
	  // Requests capacity for count plus the incoming size in one step, which covers the case
	  // where no incoming key is already present.
	  ensureCapacity(this.count + map.size());
	  Iterator iterator = map.entrySet().iterator();
	  while (true)
	  {
		  if (!iterator.hasNext())
			  return;
		  Map.Entry entry = (Map.Entry)iterator.next();
		  put(entry.getKey(), entry.getValue());
	  }
  }

  public Collection values()
  {
	  return getCollections().getValues();
  }
}
