/*
 * Builds and keeps one legacy MongoDB client, set up either from a classpath properties resource
 * or from explicit host and pool values, and hands out databases from it. getInstance creates the
 * client only while the mongo field is null, and later calls return that same client. getDB needs
 * a client already in place, so call getInstance or an init method first. Setup errors are printed
 * and swallowed, which leaves mongo as it was.
 */
package szht.util;

import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.MongoOptions;
import com.mongodb.ServerAddress;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class MongoManager {
	private Mongo mongo=null;
    private  String host;
    private  int port;
    private  int poolSize;
    private  int blockSize;
    private  String dbname;
	
	
	
	public Mongo getMongo() {
		return mongo;
	}

	public void setMongo(Mongo mon) {
		mongo = mon;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public DB getDB(String dbName){
		return mongo.getDB(dbName);
	}
	
	/**
	 * Uses the dbname read from the properties resource; the four-argument init never sets it, so
	 * after that init use getDB(String).
	 */
	public DB getDB(){
		return mongo.getDB(dbname);
	}


	/**
	 * The return runs whether or not init ran; if init fails, mongo stays null and null is
	 * returned.
	 */
	public Mongo getInstance(){
		if(mongo==null)
			init();//尚未连接时才初始化
			return mongo;
	}
	
	public Mongo getInstance(String filePath){
		if(mongo==null)
			init(filePath);
			return mongo;
	}
	
	public void init(){
		
		try {
			 // When the resource is missing, getResourceAsStream gives null, the
			 // PropertyResourceBundle constructor then throws, the last catch prints it, and no
			 // client is made.
			 InputStream in=MongoManager.class.getClassLoader().getResourceAsStream("mongodb.properties");//把资源绑定类(例如 *.properties或*xml文件)放到src目录，通过这样的方式就可以取得此文件了
			 ResourceBundle rb= new PropertyResourceBundle(in);//Java 的国际化资源管理
			 in.close();
			 // Hosts and ports are comma-separated and paired by position, so "a,b" with
			 // "27017,27018" gives a:27017 and b:27018; a shorter port list throws
			 // ArrayIndexOutOfBoundsException, which is printed.
			 String [] hosts=rb.getString("host").split(",");
			 String [] ports=rb.getString("port").split(",");
			 poolSize=Integer.valueOf(rb.getString("poolSize")).intValue();
			 blockSize=Integer.valueOf(rb.getString("blockSize")).intValue();
			 dbname=rb.getString("dbname");
			 List list =new ArrayList();
			 for(int i=0;i<hosts.length;i++){
				 list.add(new ServerAddress(hosts[i],Integer.valueOf(ports[i]).intValue()));
			 }
			 MongoOptions opt=new MongoOptions();
			 opt.connectionsPerHost=poolSize;
			 opt.autoConnectRetry=true;
			 // The driver lets poolSize times blockSize threads wait for a connection, so 10 and 5
			 // allow 50 waiting threads.
			 opt.threadsAllowedToBlockForConnectionMultiplier=blockSize;
			 mongo = new Mongo(list,opt);//参数比配时区数据库连接池的大小有关
			
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (MongoException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	/**
	 * Same steps as init(), but the properties come from the given classpath resource path.
	 */
	public void init(String filePath){
		
		try {
			 InputStream in=MongoManager.class.getClassLoader().getResourceAsStream(filePath);//把资源绑定类(例如 *.properties或*xml文件)放到src目录，通过这样的方式就可以取得此文件了
			 ResourceBundle rb= new PropertyResourceBundle(in);//Java 的国际化资源管理
			 in.close();
			 String [] hosts=rb.getString("host").split(",");
			 String [] ports=rb.getString("port").split(",");
			 poolSize=Integer.valueOf(rb.getString("poolSize")).intValue();
			 blockSize=Integer.valueOf(rb.getString("blockSize")).intValue();
			 dbname=rb.getString("dbname");
			 List list =new ArrayList();
			 for(int i=0;i<hosts.length;i++){
				 list.add(new ServerAddress(hosts[i],Integer.valueOf(ports[i]).intValue()));
			 }
			 MongoOptions opt=new MongoOptions();
			 opt.connectionsPerHost=poolSize;
			 opt.autoConnectRetry=true;
			 opt.threadsAllowedToBlockForConnectionMultiplier=blockSize;
			 mongo = new Mongo(list,opt);//参数比配时区数据库连接池的大小有关
			
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (MongoException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	/**
	 * Connects to a single server and leaves the dbname, poolSize and blockSize fields unchanged.
	 */
	public void init(String h,int p,int pSize,int bSize){
      
		try {
			 List list =new ArrayList();
			 list.add(new ServerAddress(h,p));
			 MongoOptions opt=new MongoOptions();
			 opt.connectionsPerHost=pSize;
			 opt.autoConnectRetry=true;
			 opt.threadsAllowedToBlockForConnectionMultiplier=bSize;
			 mongo = new Mongo(list,opt);//参数比配时区数据库连接池的大小有关
			
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (MongoException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

}
