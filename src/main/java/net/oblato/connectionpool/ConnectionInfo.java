package net.oblato.connectionpool;

import java.util.Date;

/**
 * A helper class to hold database activity information. It'll be used by
 * {@link ConnectionPoolDBCP} to output the last access date and the responsible thread of a
 * connection.
 */
public class ConnectionInfo {

    private String threadName;
    private Date lastAccessed;
    private String dsname;

    public ConnectionInfo() {
    }

    @Override
    public String toString() {
        // %1$ makes every date field read the same argument, so lastAccessed is formatted once per
        // field; threadName is an argument, so a '%' in a thread name is printed as it is.
        return String.format("Last accessed on %1$te/%1$tm/%1$tY at %1$tH:%1$tM:%1$tS%n by %2$s",
                lastAccessed, threadName);
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public Date getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(Date lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public String getDsname() {
        return dsname;
    }

    public void setDsname(String dsname) {
        this.dsname = dsname;
    }

    /**
     * Called on each borrow while tracing is on, so the date is the last time the connection was
     * handed out, not the last time it was used.
     */
    public void updateLastAccessed() {
        this.lastAccessed = new Date();
    }
}
