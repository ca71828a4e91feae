package unnamed;

public class ObjectFormatter {
	
	/**
	 * Appends the class name, '{' and the identity hash in hex. The caller adds the closing brace.
	 */
	public static void appendObjectDescription(Object paramObject, StringBuilder paramStringBuilder)
    {
      String str;
      if (paramObject == null)
    	  paramStringBuilder.append("null");
      else {
        str = paramObject.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the part after the last dot is used:
        // a.b.Outer$1 gives Outer$1.
        if ((str == null) || (str.length() <= 0)) {
          str = paramObject.getClass().getName();
          int i = str.lastIndexOf('.');
          if (i > 0) str = str.substring(i+1);
        }
        paramStringBuilder.append(str);
        paramStringBuilder.append('{');
        paramStringBuilder.append(Integer.toHexString(System.identityHashCode(paramObject)));
      }
    }
}
