// Chat replacement (EaseMob's called members): the checked error of the chat calls.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    public EaseMobException(String message) {
        super(message);
    }
}
