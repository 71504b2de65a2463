/*
 * Connects with the manager's default settings, gives its database to a DataProcessDao and runs
 * one store, list and read-back.
 */
import java.io.File;

import szht.dao.DataProcessDao;
import szht.util.MongoManager;

/**
 * Stores the file named by the first argument under its name, lists the stored names and writes
 * the file back to System.out.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		MongoManager manager = new MongoManager();
		manager.getInstance();
		DataProcessDao dao = new DataProcessDao();
		dao.setDb(manager.getDB());
		dao.saveByName(file, file.getName());
		System.out.println(dao.queryAllFileName());
		// Pattern.quote makes the name match literally, because queryByName treats its argument as
		// a pattern.
		dao.queryByName(java.util.regex.Pattern.quote(file.getName()), System.out);
	}
}
