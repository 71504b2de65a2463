/*
 * Mutable holder with no validation: both fields stay null until set, and any Object type is
 * accepted for the content.
 */
package szht.util;

/**
 * One entry of DataProcessDao.save(List): in is the content (InputStream, byte[] or File), id is
 * stored as the filename.
 */
public class ObjectPar {
	private Object in;
	private String id;

	public Object getIn() {
		return in;
	}

	public void setIn(Object in) {
		this.in = in;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
