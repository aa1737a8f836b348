// Stand-in for the Facebook SDK's error. The stand-in's login never fails, so none is made.
package com.facebook;

public class FacebookException extends RuntimeException {
}
