package oracle.ias.cache;

/**
<b>DiskMessage</b> names a record of the disk cache: it tells the other
members of a disk update, asks whether they still use a record, and is saved
as a pending invalidation in the info file.
 */
class DiskMessage extends Message {

    static final long serialVersionUID = -4318260594475110913L;

    String fileName;

    /** metadata record number */
    int mdId;

    /** instance number of the record */
    int instNum;

    DiskMessage(Object name, String qualifier, String fileName, int mdId,
                int instNum) {
        // Defaults to not waiting for a reply.
        this(name, qualifier, fileName, mdId, instNum, false);
    }

    DiskMessage(Object name, String qualifier, String fileName, int mdId,
                int instNum, boolean respond) {
        // Disk messages carry no group and no flags; the record is named by fileName, mdId and
        // instNum instead.
        super(name, qualifier, null, 0L, respond);
        this.fileName = fileName;
        this.mdId = mdId;
        this.instNum = instNum;
    }
}
