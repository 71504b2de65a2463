/*
 * Exercises DataProcessDao end to end against an in-memory MongoDB server that the whole class
 * shares. The server is bound and one MongoManager connected once before all tests, then closed in
 * the reverse order after them. Before each test the database is dropped and a fresh dao is given
 * it, so every test starts with no stored files. Content goes in as streams, byte arrays or files
 * and is read back through output streams as UTF-8 text.
 */
package szht.dao;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import szht.util.MongoManager;
import szht.util.ObjectPar;

public class DataProcessDaoTest {
	private static MongoServer server;
	private static MongoManager manager;
	private DataProcessDao dao;

	@BeforeClass
	public static void start() {
		server = new MongoServer(new MemoryBackend());
		// The bind comes before the manager connects, so the connection made by getInstance
		// reaches this server.
		server.bind("127.0.0.1", 27017);
		manager = new MongoManager();
		manager.getInstance();
	}

	@AfterClass
	public static void stop() {
		// Closed before the server is shut down, reversing the order of start.
		manager.getMongo().close();
		server.shutdownNow();
	}

	@Before
	public void emptyDatabase() {
		// Dropping the database removes files left by earlier tests, whatever order the tests run
		// in.
		manager.getDB().dropDatabase();
		dao = new DataProcessDao();
		dao.setDb(manager.getDB());
	}

	/**
	 * UTF-8 on both sides keeps stored bytes and the strings read back comparable.
	 */
	private static byte[] bytes(String s) throws Exception {
		return s.getBytes("UTF-8");
	}

	private String read(String id) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dao.queryById(id, out);
		return out.toString("UTF-8");
	}

	/**
	 * Raw sets let assertions ignore the order in which queries return names or ids.
	 */
	private static HashSet set(Object... values) {
		return new HashSet(Arrays.asList(values));
	}

	@Test
	public void saveByNameTakesStreamBytesAndFile() throws Exception {
		File file = File.createTempFile("szht", ".txt");
		Files.write(file.toPath(), bytes("from file"));
		assertTrue(dao.saveByName(new ByteArrayInputStream(bytes("from stream")), "a"));
		assertTrue(dao.saveByName(bytes("from bytes"), "b"));
		assertTrue(dao.saveByName(file, "c"));
		// Deleting the file after saveByName returns does not remove entry c from the store.
		file.delete();
		assertEquals(set("a", "b", "c"), new HashSet(dao.queryAllFileName()));
	}

	@Test
	public void saveByIdStoresUnderThatId() throws Exception {
		String id = new ObjectId().toString();
		assertTrue(dao.saveById(new ByteArrayInputStream(bytes("content")), id));
		// queryAllId returns ObjectId values, so the string id is converted before comparing.
		assertEquals(Arrays.asList(new ObjectId(id)), dao.queryAllId());
	}

	@Test
	public void saveByIdAndNameStoresBoth() throws Exception {
		String id = new ObjectId().toString();
		assertTrue(dao.saveByIdAndName(bytes("both"), id, "both.txt"));
		assertEquals("both", read(id));
		assertEquals(Arrays.asList("both.txt"), dao.queryAllFileName());
	}

	@Test
	public void saveListStoresEachUnderItsIdAsName() throws Exception {
		List list = new ArrayList();
		ObjectPar first = new ObjectPar();
		first.setId("one");
		first.setIn(new ByteArrayInputStream(bytes("1")));
		ObjectPar second = new ObjectPar();
		second.setId("two");
		second.setIn(bytes("2"));
		list.add(first);
		list.add(second);
		dao.save(list);
		assertEquals(set("one", "two"), new HashSet(dao.queryAllFileName()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// queryByName takes a regular expression; the anchors keep it from matching anything but
		// the name two.
		dao.queryByName("^two$", out);
		assertEquals("2", out.toString("UTF-8"));
	}

	@Test
	public void updateByFileNameKeepsTheId() throws Exception {
		String id = new ObjectId().toString();
		dao.saveByIdAndName(bytes("old"), id, "n.txt");
		dao.updateByFileName(bytes("new"), "n.txt");
		assertEquals("new", read(id));
		// Still one name after the update, so the old file is replaced rather than kept beside a
		// new one.
		assertEquals(Arrays.asList("n.txt"), dao.queryAllFileName());
	}

	@Test
	public void updateByIdReplacesContent() throws Exception {
		String id = new ObjectId().toString();
		dao.saveById(bytes("old"), id);
		dao.updateById(bytes("new"), id);
		assertEquals("new", read(id));
		assertEquals(1, dao.queryAllId().size());
	}

	@Test
	public void removeByFileNameRemovesOnlyThatName() throws Exception {
		dao.saveByName(bytes("a"), "a");
		dao.saveByName(bytes("b"), "b");
		dao.removeByFileName("a");
		assertEquals(Arrays.asList("b"), dao.queryAllFileName());
	}

	@Test
	public void removeByIdRemovesOnlyThatId() throws Exception {
		String gone = new ObjectId().toString();
		String kept = new ObjectId().toString();
		dao.saveById(bytes("a"), gone);
		dao.saveById(bytes("b"), kept);
		dao.removeById(gone);
		assertEquals(Arrays.asList(new ObjectId(kept)), dao.queryAllId());
	}

	@Test
	public void queryAllFileNameWholeAndPaged() throws Exception {
		for (String name : new String[] { "a", "b", "c" })
			dao.saveByName(bytes(name), name);
		// A file saved by id alone has no name, which is why null joins the expected names.
		dao.saveById(bytes("no name"), new ObjectId().toString());
		HashSet all = set("a", "b", "c", null);
		assertEquals(all, new HashSet(dao.queryAllFileName()));
		List page = dao.queryAllFileName(2, 0);
		assertEquals(2, page.size());
		assertTrue(all.containsAll(page));
		// The second argument counts skipped entries: four files, two skipped, leaves two; the
		// first caps the page size.
		assertEquals(2, dao.queryAllFileName(2, 2).size());
	}

	@Test
	public void queryAllIdWholeAndPaged() throws Exception {
		HashSet ids = new HashSet();
		HashSet strings = new HashSet();
		for (int i = 0; i < 3; i++) {
			ObjectId id = new ObjectId();
			dao.saveById(bytes("x"), id.toString());
			ids.add(id);
			strings.add(id.toString());
		}
		assertEquals(ids, new HashSet(dao.queryAllId()));
		List page = dao.queryAllId(2, 1);
		assertEquals(2, page.size());
		// The paged form returns id strings, unlike queryAllId(), which returns ObjectId values;
		// three ids, one skipped, leaves two.
		assertTrue(strings.containsAll(page));
	}

	@Test
	public void queryByNameOfPatternPages() throws Exception {
		for (String name : new String[] { "report1.txt", "report2.txt", "photo.png" })
			dao.saveByName(bytes(name), name);
		assertEquals(set("report1.txt", "report2.txt"), new HashSet(dao.queryByNameOfPattern("^report", 10, 0)));
		// Two names match ^report; skipping one leaves one.
		assertEquals(1, dao.queryByNameOfPattern("^report", 10, 1).size());
	}

	@Test
	public void queryByNameWritesTheMatchingFile() throws Exception {
		dao.saveByName(bytes("hello"), "greeting.txt");
		dao.saveByName(bytes("other"), "photo.png");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The pattern is unanchored, so greet matches inside greeting.txt; the return value is the
		// number of bytes written, five for hello.
		assertEquals(5, dao.queryByName("greet", out));
		assertEquals("hello", out.toString("UTF-8"));
	}

	@Test
	public void queryByIdWritesThatFile() throws Exception {
		String id = new ObjectId().toString();
		dao.saveById(bytes("by id"), id);
		dao.saveById(bytes("other"), new ObjectId().toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(5, dao.queryById(id, out));
		assertEquals("by id", out.toString("UTF-8"));
	}

	@Test
	public void testByIdTellsWhetherItExists() throws Exception {
		String id = new ObjectId().toString();
		dao.saveById(bytes("x"), id);
		assertTrue(dao.testById(id));
		// A freshly generated id was never stored, so the lookup finds nothing.
		assertFalse(dao.testById(new ObjectId().toString()));
	}

	@Test
	public void testByNameTellsWhetherOneMatches() throws Exception {
		dao.saveByName(bytes("x"), "notes.txt");
		assertTrue(dao.testByName("^notes"));
		assertFalse(dao.testByName("^missing"));
	}

	@Test
	public void otherTypesAndNullListStoreNothing() throws Exception {
		String id = new ObjectId().toString();
		// Content of other types makes the save methods return false, and save(null) returns
		// without storing or throwing.
		assertFalse(dao.saveByName("text", "n"));
		assertFalse(dao.saveById(Integer.valueOf(1), id));
		assertFalse(dao.saveByIdAndName(new Object(), id, "n"));
		dao.save(null);
		assertTrue(dao.queryAllId().isEmpty());
	}

	@Test
	public void updateWithMalformedIdOrOtherContentThrowsAndKeepsTheFile() throws Exception {
		String id = new ObjectId().toString();
		dao.saveByIdAndName(bytes("old"), id, "n.txt");
		try {
			// Appending z leaves a string that is not a valid ObjectId, so updateById throws
			// before touching the stored file.
			dao.updateById(bytes("new"), id + "z");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Unlike the save methods, the update methods throw for unsupported content instead of
			// returning false.
			dao.updateById("text", id);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			dao.updateByFileName("text", "n.txt");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// All three failed updates left the original content in place.
		assertEquals("old", read(id));
	}
}
