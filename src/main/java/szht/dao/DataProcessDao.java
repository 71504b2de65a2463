package szht.dao;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;

import szht.util.ObjectPar;

/**
 * Wraps GridFS file operations on the injected DB. Every method builds a new GridFS over getDb(),
 * so setDb must be called before any of them.
 */
public class DataProcessDao {

	private DB db;

	public DB getDb() {
		return db;
	}

	public void setDb(DB db) {
		this.db = db;
	}

	
	
	
	/**
	 * A null stream is ignored, so callers can pass whatever they hold.
	 */
	public void closeInputStream(java.io.InputStream in) throws Exception{
		if(in!=null){
			in.close();
		}
	}
	/**
	 * 按文件名存储，不检查是否已存在；重复存储会在MongoDB中产生多份数据
	 */
	public boolean saveByName(Object obj,String fileName) throws Exception{
		// Stays false, and nothing is stored, when obj is not an InputStream, byte[] or File.
		boolean flag=false;
		GridFS gs = new GridFS(getDb());
		GridFSInputFile gf=null;
		if(obj instanceof java.io.InputStream){
			java.io.InputStream in=(java.io.InputStream)obj;
			gf=gs.createFile(in);
			// The stream is closed only after save has read it, or failed, so once passed in the
			// stream belongs to this method.
			try{
				saveBase(gf,fileName,null);
			}finally{
				closeInputStream(in);
			}
			flag=true;
		}else if(obj instanceof byte[]){
			gf=gs.createFile((byte[])obj);
			saveBase(gf,fileName,null);
			flag=true;
		}else if(obj instanceof File){
			gf=gs.createFile((File)obj);
			saveBase(gf,fileName,null);
			flag=true;
		}
		return flag;
	}
	/**
	 * 按指定id存储，不检查文件内容是否已存在
	 */
	public boolean saveById(Object obj,String id) throws Exception{
		boolean flag=false;
		GridFS gs = new GridFS(getDb());
		GridFSInputFile gf=null;
		if(obj instanceof java.io.InputStream){
			java.io.InputStream in=(java.io.InputStream)obj;
			gf=gs.createFile(in);
			try{
				saveBase(gf,null,id);
			}finally{
				closeInputStream(in);
			}
			flag=true;
		}else if(obj instanceof byte[]){
			gf=gs.createFile((byte[])obj);
			saveBase(gf,null,id);
			flag=true;
		}else if(obj instanceof File){
			gf=gs.createFile((File)obj);
			saveBase(gf,null,id);
			flag=true;
		}
		return flag;
	}
	/**
	 * 无论存在存与否都进行保存
	 * Only one of InputStream, byte[] array or File can be specified. 
	 */
	public boolean saveByIdAndName(Object obj,String id,String fileName) throws Exception{
		boolean flag=false;
		GridFS gs = new GridFS(getDb());
		GridFSInputFile gf=null;
		if(obj instanceof java.io.InputStream){
			java.io.InputStream in=(java.io.InputStream)obj;
			gf=gs.createFile(in);
			try{
				saveBase(gf,fileName,id);
			}finally{
				closeInputStream(in);
			}
			flag=true;
		}else if(obj instanceof byte[]){
			gf=gs.createFile((byte[])obj);
			saveBase(gf,fileName,id);
			flag=true;
		}else if(obj instanceof File){
			gf=gs.createFile((File)obj);
			saveBase(gf,fileName,id);
			flag=true;
		}
		return flag;
	}
	
	/**
	 * A null list does nothing. Every element must be an ObjectPar, and its getId value is stored
	 * as the filename, not as _id.
	 */
	public void save(List list) throws Exception{
		if(list!=null){
			GridFS gs = new GridFS(getDb());
			int size=list.size();
			for(int i=0;i<size;i++){
				ObjectPar obj=(ObjectPar)list.get(i);
				Object in=obj.getIn();
				String fileName=obj.getId();
				GridFSInputFile gf=null;
				if(in instanceof java.io.InputStream){
					java.io.InputStream stream=(java.io.InputStream)in;
					 gf=gs.createFile(stream,fileName);
					 try{
						 gf.save();
					 }finally{
						 closeInputStream(stream);
					 }
				}else if(in instanceof byte[]){
					 gf=gs.createFile((byte[])in);
					 gf.setFilename(fileName);
					 gf.save();
				}else if(in instanceof File){
					gf=gs.createFile((File)in);
					gf.setFilename(fileName);
					gf.save();
				}
				
				
				
			}
			
		}
	}
	public void removeByFileName(String fileName) throws Exception{
		GridFS fs= new GridFS(getDb());
		fs.remove(fileName);
	}
	public void updateByFileName(Object obj,String fileName) throws Exception{
		GridFS fs= new GridFS(getDb());
		// A file with this name must exist. findOne returns null when none matches.
		GridFSDBFile gfsdbfile=fs.findOne(fileName);
		Object id=gfsdbfile.getId();
		// The old file is removed first because saving a second document with the same _id would
		// fail. Reusing the id keeps lookups by id valid after the update. Content of another type
		// throws before the removal, so the old file is kept.
		if(!(obj instanceof java.io.InputStream||obj instanceof byte[]||obj instanceof File)){
			throw new IllegalArgumentException("obj must be an InputStream, byte[] or File");
		}
		removeById(id.toString());
		saveByIdAndName(obj, id.toString(), fileName);
	}
	public void updateById(Object obj,String id) throws Exception{
		// Parsing the id and checking obj first means a malformed id or content of another type
		// throws before anything is removed.
		ObjectId oid=new ObjectId(id);
		if(!(obj instanceof java.io.InputStream||obj instanceof byte[]||obj instanceof File)){
			throw new IllegalArgumentException("obj must be an InputStream, byte[] or File");
		}
		removeById(id);
		saveById(obj, oid.toString());
	}
	
	public void removeById(String id) throws Exception{
		// The id must be a 24-character hex ObjectId string.
		ObjectId oid=new ObjectId(id); 
		GridFS fs= new GridFS(getDb());
		fs.remove(oid);
	}
	public List queryAllFileName(int pageSize,int offset) throws Exception{
		return queryBaseFY("filename",pageSize, offset);
	}
	public List queryAllFileName() throws Exception{
		return queryBase("filename");
	}
	public List queryAllId(int pageSize,int offset) throws Exception{
		return queryBaseFY("_id",pageSize, offset);
	}
	public List queryAllId() throws Exception{
		return queryBase("_id");
	}
	public List queryByNameOfPattern(String patternStr,int pageSize,int offset) throws Exception{
		GridFS fs= new GridFS(getDb());
		DBObject query=new BasicDBObject();
		// patternStr is a Java regex matched anywhere in the filename, so "a" matches every name
		// containing "a".
		Pattern p=Pattern.compile(patternStr);
		query.put("filename",p);
		// The cursor applies skip before limit whatever the call order, so offset counts entries,
		// not pages. With pageSize 10 and offset 20, entries 21 to 30 are returned.
		DBCursor cur=fs.getFileList(query).limit(pageSize).skip(offset);
		List filenames=new ArrayList();
		while(cur.hasNext()){
			String filename=cur.next().get("filename").toString();
			filenames.add(filename);
		}
		return filenames;	
	}
	public long queryByName(String patternStr,OutputStream ops) throws Exception{
		GridFS fs= new GridFS(getDb());
		DBObject query=new BasicDBObject();
		Pattern p=Pattern.compile(patternStr);
		query.put("filename",p);
		// Only the first matching file is written. The return value is the number of bytes
		// written.
		GridFSDBFile gfsdbfile=fs.findOne(query);
		return gfsdbfile.writeTo(ops);

	}
	public long queryById(String id,OutputStream ops) throws Exception{
		GridFS fs= new GridFS(getDb());
		ObjectId oid= new ObjectId(id); 
		GridFSDBFile gfsdbfile=fs.findOne(oid);
		return gfsdbfile.writeTo(ops);
	}
	public boolean testById(String id) throws Exception{
		GridFS fs= new GridFS(getDb());
		ObjectId oid= new ObjectId(id); 
		GridFSDBFile gfsdbfile=fs.findOne(oid);
		if(gfsdbfile==null)
			return false;
		else
			return true;
	}
	public boolean testByName(String patternStr) throws Exception{
		GridFS fs= new GridFS(getDb());
		DBObject query=new BasicDBObject();
		Pattern p=Pattern.compile(patternStr);
		query.put("filename",p);
		GridFSDBFile gfsdbfile=fs.findOne(query);
		if(gfsdbfile==null)
			return false;
		else
			return true;
	}
	/**
	 * Values of the field fieldName are turned into strings, while queryBase
	 * keeps raw values such as ObjectId for "_id". A missing value, such as the filename of a file
	 * saved by saveById, stays null in both.
	 */
	public List queryBaseFY(String fieldName,int pageSize,int offset) throws Exception{
		GridFS fs = new GridFS(getDb());
		DBCursor cur=fs.getFileList().limit(pageSize).skip(offset);
		List values= new ArrayList();
		while(cur.hasNext()){
			Object value=cur.next().get(fieldName);
			values.add(value==null?null:value.toString());
		}
	    return values;
	}
	public List queryBase(String fieldName) throws Exception{
		GridFS fs = new GridFS(getDb());
		DBCursor cur=fs.getFileList();
		List values= new ArrayList();
		while(cur.hasNext()){
			values.add(cur.next().get(fieldName));
		}
	    return values;
	}
	public void saveBase(GridFSInputFile gf,String fileName,String id) throws Exception{
		// _id is set before save so GridFS stores the file under it. A null fileName leaves the
		// filename unset.
		if(id!=null){
			gf.put("_id", new ObjectId(id));
		}
		if(fileName!=null){
			gf.setFilename(fileName);
		}
		gf.save();
		
	}

}
