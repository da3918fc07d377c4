/*
 * Value type for a file identifier made of three ints (cid, inum, uniq), copied from a protobuf
 * FidMsg and convertible back with getFidMsg. Because equals and hashCode compare all three
 * fields, a Fid can serve as a map or cache key.
 */
package com.galvitor.client.impl;

import com.galvitor.fs.proto.Common;

public class Fid {
    private final int cid;
    private final int inum;
    private final int uniq;

    public Fid(Common.FidMsg fid) {
        this.cid = fid.getCid();
        this.inum = fid.getCinum();
        this.uniq = fid.getUniq();
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier mix; e.g. cid 1, inum 2, uniq 3 gives ((31 + 1) * 31 + 2) * 31 +
        // 3 = 30817.
        final int prime = 31;
        int result = 1;
        result = prime * result + cid;
        result = prime * result + inum;
        result = prime * result + uniq;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain Fid.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Fid other = (Fid) obj;
        if (cid != other.cid) {
            return false;
        }
        if (inum != other.inum) {
            return false;
        }
        if (uniq != other.uniq) {
            return false;
        }
        return true;
    }

    public int getCid() {
        return cid;
    }

    public int getInum() {
        return inum;
    }

    public int getUniq() {
        return uniq;
    }

    public Common.FidMsg getFidMsg() {
        return Common.FidMsg.newBuilder().setCid(cid).setCinum(inum).setUniq(uniq).build();
    }
}
