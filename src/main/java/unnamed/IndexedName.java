package unnamed;

/**
 * Pairs a name with an int. Only index has a getter, and name is read within the package.
 */
public class IndexedName {

	String name;
	int index;

	public IndexedName(String str, int par){
		name = str;
		index = par;
	}

	public int getIndex(){
		return index;
	}
}
