package com.melvatro.cache;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.wellarel.melvatro.MELVATRO;

/**
 * The Class AsyncLoader.
 */
public class AsyncLoader {


    /** The Constant READER_THREADS. */
    private static final int READER_THREADS = 20;

    /** The doc ptr. */
    int docPtr;

    /** The src counter. */
    int srcCounter;
    
    /** The task counter. */
    int taskCounter;

    private int numOfMerges;

    private int countOfMerges;
    
    /**
     * Instantiates a new async loader.
     */
    public AsyncLoader() {
    }
    
	/**
	 * Gets the next document.
	 *
	 * @return the next document
	 * @throws MalformedURLException the malformed url exception
	 */
	public SourceDocument getNextDocument() throws MalformedURLException {
		// Each call returns a new document number from srcCounter with a total of 1. The URL is
		// fixed, so every task renders the same file and this never returns null.
		return new SourceDocument(srcCounter++, 1, new URL("file:/O:/work/issues/096/sample/FlatAccount-Tipo1.html"));
	}	    

    /**
     * The Class SourceDocument.
     */
    private static class SourceDocument {

	/** The number. */
	public int number;
	
	/** The total. */
	public int total;
	
	/** The url. */
	public URL url;
	
	/** The html. */
	public String html;
	
	/**
	 * Instantiates a new source document.
	 *
	 * @param number the number
	 * @param total the total
	 * @param url the url
	 */
	public SourceDocument(int number, int total, URL url) {
	    this.number = number;
	    this.total = total;
	    this.url = url;
	}

	/**
	 * Instantiates a new source document.
	 *
	 * @param number the number
	 * @param total the total
	 * @param htmlBody the html body
	 * @param base the base
	 */
	public SourceDocument(int number, int total, String htmlBody, URL base) {
	    this.number = number;
	    this.total = total;
	    url  = base;
	    html = htmlBody;
	}
    }

    /**
     * The Class Task.
     */
    private static class Task {
	
	/** The number. */
	public int number;
	
	/** The urls. */
	public URL[] urls;
	
	/** The srs. */
	public StringReader[] srs;
	
	/** The base. */
	public URL base;
	
	/** The doc 1. */
	public byte[] doc1;
	
	/** The doc 2. */
	public byte[] doc2;
	
	
	/**
	 * Instantiates a new task.
	 *
	 * @param number the number
	 * @param urls the urls
	 */
	public Task(int number, URL[] urls) {
	    this.number = number;
	    this.urls   = urls;
	}

	/**
	 * Instantiates a new task.
	 *
	 * @param number the number
	 * @param srs the srs
	 * @param base the base
	 */
	public Task(int number, StringReader[] srs, URL base) {
	    this.number = number;
	    this.srs    = srs;
	    this.base   = base;
	}

	/**
	 * Instantiates a new task.
	 *
	 * @param number the number
	 * @param doc1 the doc 1
	 * @param doc2 the doc 2
	 */
	public Task(int number, byte[] doc1, byte[] doc2) {
	    this.number = number;
	    this.doc1   = doc1;
	    this.doc2   = doc2;
	}
	
    };

    /**
     * Gets the task.
     *
     * @return the task
     */
    public synchronized Task getTask() {
	// Both arrays have length 1, so each task carries exactly one document.
	URL[] urls   = new URL[1];
	StringReader[] srs = new StringReader[1];

	URL base = null;

	for(int i = 0; i < urls.length; i++) {
	    try {
		SourceDocument src = getNextDocument();
		// The documents are numbered from 0, so the one numbered total is past the last.
		if(src.number >= src.total)
		    return null;
		if(src.html != null) {
		    srs[i] = new StringReader(src.html);
		    base = src.url;
		} else {
		    urls[i] = src.url;
		}
	    } catch (MalformedURLException ex) {
		// A null task is the only thing that ends a ConverterThread loop.
		return null;
	    }
	}
	// docPtr advances by the array length, one per task here.
	docPtr += urls.length;

	// A non-null first reader means the document came as an HTML string; the reader path is
	// rendered against the base URL instead of fetching a URL.
	if(srs[0] != null)
	    // may be string reader
	    return new Task(taskCounter++, srs, base);
	else
	    // url only
	    return new Task(taskCounter++, urls);
    }
    
    
	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String args[]) {
		AsyncLoader mc = new AsyncLoader();
		mc.convert();
	}


	/**
	 * Convert.
	 */
	public void convert() {
	System.currentTimeMillis();
	Thread[] cthreads = new Thread[READER_THREADS];
	try {
	    for(int i = 0; i < READER_THREADS; i++) {
		cthreads[i] = new Thread(new ConverterThread(this));
		cthreads[i].start();
	    }
	    
	    // Waits for all converter threads. It joins the first live one for up to 5 seconds, then
	    // rescans, and leaves only when no thread is alive.
	    for(;;) {
		boolean done = true;
		Thread t = null;
		
		for(int i = 0; i < READER_THREADS; i++) {
		    if(cthreads[i].isAlive()) {
			done = false;
			t = cthreads[i];
			break;
		    }
		}
		if(done)
		    break;
		if(t != null)
		    t.join(5000);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	}

    /**
	 * The Class ConverterThread.
	 */
	private static class ConverterThread implements Runnable {

	
		/**
		 * Instantiates a new converter thread.
		 *
		 * @param main the main
		 */
		public ConverterThread(AsyncLoader main) {
			this.main = main;
		}

		/** The main. */
		public AsyncLoader main;

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			try {
				Task task;
				// getTask is synchronized, so the shared counters stay consistent across the 20
				// threads.
				while ((task = main.getTask()) != null) {
					// Each task gets a fresh MELVATRO instance, so no converter is shared between
					// threads.
					MELVATRO melvatro = new MELVATRO();
					melvatro.setHtmlWidth(800);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					if(task.srs != null)
					    melvatro.render(task.srs, baos, task.base);
					else
					    melvatro.render(task.urls, baos);
					baos.toByteArray();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	    
}
