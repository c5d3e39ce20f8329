/*
 * Queues debug log messages, each optionally with an attached file, and hands them to one
 * background thread in the order they were posted. The Log overloads wrap the text and file
 * details in a LogMessage and post it to the lazily created LogSender, whose thread takes and
 * sends one message at a time. Helper methods queue the app's project and database files, or every
 * file and database the app holds, through the same path.
 */
package com.quanolix.android;

import android.content.Context;

import com.quanolix.android.project.Project;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class DebugMessenger {
	private static String _uri = "http://debug-server.example:8080/mobiledata-debug/index.php";
	
	private static String TAG = Application.getApplicationName() + ".debug";

	private static HttpClient _client = null;

	/**
	 * Unit identifier that GetClient reads once from preferences; empty when the preference is
	 * unset.
	 */
	private static String _unitID = null;

	/**
	 * Reads the unit identifier on the first call and returns the _client field as it stands.
	 */
	private static HttpClient GetClient(){
		if( _client==null ){
			Debug.log("created default connection");
			System.out.println("created default connection");
		}
		
		if( _unitID==null ){
			_unitID = Application.instance().getSharedPreferences().getString("unit_id", "");
		}
		
		return _client;
	}
	
	/**
	 * Builds a POST request to _uri with a fixed marker header; returns null if the URI cannot be
	 * parsed.
	 */
	private static HttpPost GetPostRequest(){
		HttpPost post = null;
		try {
			post = new HttpPost();
			post.setURI(new URI( _uri ));
			post.setHeader("X-MobileData", "Yes, this is a mobile data application");
		}catch(URISyntaxException e){
			Debug.log("URI syntax exception! uri: " + _uri);
		}
		return post;
	}

	//! Queue a message for the background log sender
	/*! Messages are processed *in order* on a distinct queue
	 */
	public static void Log(String msg){
		System.out.println("Log message: " + msg );
		LogMessage message = new LogMessage();
		message.message = msg;
		// Blocks the caller if 100 messages are already waiting.
		LogSender.getInstance().post(message);
	}
	
	public static void Log(String msg, File file) {
		// Uses the file's own name and a generic binary content type.
		Log(msg, file, file.getName(), "application/octet-stream");
	}
	
	public static void Log(String message, File file, String filename, String filetype) {
		System.out.println("Log message: " + message );
		LogMessage msg = new LogMessage();
		msg.message = message;
		msg.file = file;
		msg.filename = filename;
		msg.filetype = filetype;
		LogSender.getInstance().post(msg);
	}
	
	public static void TestFileLog() {
		try {
			// Writes a small temp file and queues it as a text/plain attachment under a fixed
			// name.
			File testFile = File.createTempFile("mds_", "_suffix");
			// Write to the file
			BufferedWriter writer = new BufferedWriter(new FileWriter(testFile));
			writer.write("This is a test message in a file\n\nDone.\n");
			writer.close();
			DebugMessenger.Log("This is a test log message with a file attached", testFile, "filename.txt", "text/plain"); 
			testFile.delete();
		}
		catch (Exception e) {
			Debug.log("Failed with exception: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Queues the project file by name, then opens the Project to build its database name,
	 * "Project" plus getUnique() plus ".db". That database file is queued under the title with a
	 * .db suffix. Any failure is queued together with its stack trace.
	 */
	public static void UploadProjectFiles(final String project_title, final String project_filename) {
		Context ctx = Application.instance().getApplicationContext();
		String message = "project title: " + project_title;
		Log(message);
		message = "project path: " + project_filename;
		Log(message);
		
		File project_file = ctx.getFileStreamPath(project_filename);
		Log("uploading project file: " + project_title, project_file, project_filename, "application/octet-stream");
		
		Project project = null;
		try {
			project = new Project(ctx, project_filename);
			String database_filename = "Project" + project.getUnique() + ".db";
			Log("Database name: " + database_filename);
			
			File database_file = ctx.getDatabasePath(database_filename);
			if (database_file == null) {
				throw new Exception("database_file was null");
			}

			Log("Uploading database file", database_file, project_title + ".db", "application/octet-stream");
		}
		catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Log("Failed to open project: " + project_title + "\n" + exceptionAsString);
			e.printStackTrace();
		}
		
		if (project == null) {
			// Runs whenever Project construction failed, in addition to the stack-trace message
			// queued in the catch.
			Log("Failed to open project: " + project_title);
		}
	}
	
	public static void UploadAllProjectFiles()
	{
		Log("Uploading all projects and database files.");
		
		Application app = Application.instance();
		
		// fileList and databaseList give names only; each name is resolved to its full path before
		// queueing.
		String[] project_files = app.fileList();
		String[] database_files = app.databaseList();
		
		for (String filename : project_files) {
			File file = app.getFileStreamPath(filename);
			Log("uploading file: " + filename, file);
		}
		
		for (String filename : database_files) {
			File file = app.getDatabasePath(filename);
			Log("uploading database: " + filename, file); 
		}
	}
	
	/**
	 * Renders the full stack trace, including causes, into a string.
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String exceptionAsString = sw.toString();
		return exceptionAsString;
	}
	
	/**
	 * Singleton worker: the first getInstance creates it and starts its thread, which then runs
	 * until interrupted.
	 */
	private static class LogSender implements Runnable 
	{
		private static LogSender instance = null;
		
		/**
		 * Bounded to 100 entries; post blocks while it is full.
		 */
		private BlockingQueue<LogMessage> queue = new ArrayBlockingQueue<LogMessage>(100);
		private Thread thread = new Thread(this);
		public static LogSender getInstance(){
			if( instance==null ){
				instance = new LogSender();
			}
			return instance;
		}
		
		protected LogSender(){
			thread.start();
		}
		public void run(){
			Boolean running = true;
			// Loops until interrupted, handling messages strictly in queue order.
			while( running ){
				// gets first item on the queue
				LogMessage message;
				try {
					message = queue.take();
					message.send();
				} catch (InterruptedException e) {
					e.printStackTrace();
					running = false;
				}
			}
		}
		public void post( LogMessage message ){
			try {
				queue.put(message);
			} catch (InterruptedException e) {
				// Data log will be missing/dropped
				e.printStackTrace();
			}
		}
	}
	
	private static class LogMessage {
		public String message;
		public File file = null;
		public String filename;
		public String filetype;
		
		/**
		 * Passes only the message text to Debug.log; any exception is caught and logged instead.
		 */
		public void send(){
			try {
				Debug.log(this.message);
			} catch (Exception e) {
				Debug.log("Exception sending log message: " + e.getMessage());
			}
		}
	}
}
