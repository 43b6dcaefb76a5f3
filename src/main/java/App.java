/*
 * Reads device/IP pairs from pingRequests.csv and probes each IP on a fixed pool of worker
 * threads. Each worker pushes a console line and a CSV row into two bounded queues. A single
 * logging thread drains both queues to stdout and pingResults.csv until main sets
 * killLoggingThread, then empties whatever is left. Main must wait for the pool, raise the flag,
 * join the logger and only then close the writer, so the last rows are written before the file
 * closes.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class App {
    /**
     * threadCount must be initialized before workerThread below, because static field initializers
     * run in declaration order.
     */
    static public int pingAmount = 5 , threadCount = 4;
	/**
	 * Volatile, so the logging thread sees main's write and leaves its loop.
	 */
	static public volatile boolean killLoggingThread = false;
    static public ExecutorService workerThread = Executors.newFixedThreadPool(threadCount);
    /**
     * Capacity is 1024; add() throws IllegalStateException instead of blocking when the queue is
     * full.
     */
    static public BlockingQueue<String> printQueue = new ArrayBlockingQueue<>(1024);
    static public BlockingQueue<String> fileQueue = new ArrayBlockingQueue<>(1024);

    public static void main(String[] args) throws Exception {
        Vector<String[]> requestedPings = new Vector<String[]>();
        File pingRequests = new File("pingRequests.csv");
        File pingResults = new File("pingResults.csv");
        FileWriter pingResultsWriter = new FileWriter(pingResults);
        Scanner FScanner = new Scanner(pingRequests);

        System.out.println("Reading file...");
        while(FScanner.hasNextLine()){//read the file and split based on ','
            // Each row becomes an array with the device name at index 0 and the IP at index 1.
            requestedPings.add(FScanner.nextLine().split(","));
        }
    
        FScanner.close();

        //we've now loaded all hosts and ips to ping.
        System.out.println("Setting up output file...");

        //Just a bunch of file checks. 
        if(!pingResults.exists()){
            pingResults.createNewFile();
        }
        if(!pingResults.canRead() && !pingResults.canWrite()){
            System.out.println("Can't read/write to file. Aborting");
            System.exit(1);
        }
        // The header is written before any worker starts, so it is always the first line of the
        // file.
        pingResultsWriter.write("device,ip,status\n");

        System.out.println("Pinging...\n---");
        requestedPings.forEach(x->{
            Runnable rPing = () -> {
                try{
                    float passCount = 0;
                    for (int i = 0; i < pingAmount; i++) {
                        // Each attempt may wait up to 5000 ms, so with 5 pings an unreachable host
                        // can hold a worker for about 25 seconds.
                        if(Inet4Address.getByName(x[1]).isReachable(5000)){
                            passCount++;
                        }
                    }
                    // passCount is a float so the division is not truncated: 3 of 5 gives 0.6 and
                    // counts as up, while 2 of 4 gives exactly 0.5 and counts as down.
                    if((passCount/pingAmount) > 0.5){//host counts as up when more than half the pings succeed
                        printQueue.add(x[0] + " is " + x[1] + " up");
                        fileQueue.add(x[0] + "," + x[1] + "," + "up\n");
                    }else{
                        // The ANSI codes colour only the console text red; the CSV row stays
                        // plain.
                        printQueue.add(x[0] + " is " + x[1] + " \033[31mdown\033[0m");
                        fileQueue.add(x[0] + "," + x[1] + "," + "down\n");               
                    }
                }catch(IOException e){
                    e.printStackTrace();
                    printQueue.add(x[0] + " is " + x[1] + " \033[31mdown\033[0m");
                    fileQueue.add(x[0] + "," + x[1] + "," + "down\n");
                }
            };
            workerThread.execute(rPing);
        });

        Runnable rLog = () -> {
            try{
                while(!killLoggingThread){
                    // Checking isEmpty first keeps take() from blocking forever, so the loop keeps
                    // rechecking the flag.
                    if(!printQueue.isEmpty()){
                        System.out.println(printQueue.take());
                    }
                    if(!fileQueue.isEmpty()){
                        pingResultsWriter.append(fileQueue.take());
                    }
                }
                //flush whatever is still queued once the workers are done
                while(!printQueue.isEmpty()){
                    System.out.println(printQueue.take());
                }
                while(!fileQueue.isEmpty()){
                    pingResultsWriter.append(fileQueue.take());
                }
            }catch (IOException ioe){
                ioe.printStackTrace();
            } catch(InterruptedException ie){
                ie.printStackTrace();
            }
        };

        Thread logThread = new Thread(rLog);
        logThread.start();
        
        // shutdown() rejects new tasks but lets the queued pings finish; awaitTermination then
        // waits up to an hour.
        workerThread.shutdown();
        try {
            if (!workerThread.awaitTermination(1, TimeUnit.HOURS)) {
                workerThread.shutdownNow();
            } 
        } catch (InterruptedException e) {
            workerThread.shutdownNow();
        }
        killLoggingThread = true;
        // Joining first ensures the logger's final appends happen before the writer is closed.
        logThread.join();
        System.out.println("---\nWriting to file...");
        pingResultsWriter.close();
        System.out.print("Complete! Exiting\n");
    }
}
