/*
 * Pairs a name with an integer index; only the index has a getter.
 */
package unnamed;

public class IndexedName {

	String name;
	int index;

	public IndexedName(String name, int index){
		this.name = name;
		this.index = index;
	}

	public int getIndex(){
		return index;
	}
}
