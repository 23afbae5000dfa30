/*
 * Pairs an error number with an ErrorCode for RewardAdListener.onFailed and for failure
 * broadcasts, where Serializable lets it travel as an intent extra; toString prints the number, a
 * space, then the code.
 */
package com.nordelin.ads.reward;

import com.nordelin.ads.ErrorCode;

import java.io.Serializable;

public class RewardError implements Serializable {

    private int number;
    private ErrorCode err;

    public RewardError(int number, ErrorCode err) {
        this.number = number;
        this.err = err;
    }

    public int getErrorNumber() {
        return number;
    }

    public ErrorCode getErrorCode() {
        return err;
    }

    @Override
    public String toString() {
        return number + " " + err.toString();
    }
}
