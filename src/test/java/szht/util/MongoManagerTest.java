package szht.util;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.DB;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import szht.dao.DataProcessDao;

public class MongoManagerTest {
	private static MongoServer server;

	@BeforeClass
	public static void start() {
		server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 27017);
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	@Test
	public void defaultSettingsFileConnects() throws Exception {
		MongoManager manager = new MongoManager();
		assertNotNull(manager.getInstance());
		DB db = manager.getDB();
		assertEquals("szht", db.getName());
		assertTrue(db.command("ping").ok());
	}

	@Test
	public void namedSettingsFileOpensItsDatabase() throws Exception {
		MongoManager manager = new MongoManager();
		assertNotNull(manager.getInstance("other.properties"));
		DataProcessDao dao = new DataProcessDao();
		dao.setDb(manager.getDB());
		dao.saveByName("x".getBytes(), "other.txt");
		assertTrue(dao.testByName("^other\\.txt$"));
		// getDB with a name opens that database instead; the name saved under other.properties is
		// absent there, so that file selects a database other than szht.
		dao.setDb(manager.getDB("szht"));
		assertFalse(dao.testByName("^other\\.txt$"));
	}

	@Test
	public void hostAndPortConnect() throws Exception {
		MongoManager manager = new MongoManager();
		// getDB with a name works after init alone; getInstance is never called in this test.
		manager.init("127.0.0.1", 27017, 4, 2);
		DB db = manager.getDB("byname");
		assertEquals("byname", db.getName());
		assertTrue(db.command("ping").ok());
	}
}
