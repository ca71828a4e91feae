/*
 * Appends to the builder an object's class name, an opening brace and its identity hash in hex, or
 * "null" for no object. The brace is not closed here.
 */
package unnamed;

public class ObjectFormatter {
	
	public static void appendObjectDescription(Object object, StringBuilder builder)
    {
      String name;
      if (object == null)
    	  builder.append("null");
      else {
        name = object.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full name is used and trimmed after
        // its last dot, e.g. "pkg.Outer$1" becomes "Outer$1".
        if ((name == null) || (name.length() <= 0)) {
          name = object.getClass().getName();
          int i = name.lastIndexOf('.');
          if (i > 0) name = name.substring(i+1);
        }
        builder.append(name);
        builder.append('{');
        builder.append(Integer.toHexString(System.identityHashCode(object)));
      }
    }
}
