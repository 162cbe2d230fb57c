// Stand-in for Firebase Authentication's AuthResult (the result of a sign-in). The sign-in
// stand-in always refuses, so no AuthResult is ever produced.
package com.google.firebase.auth;

public interface AuthResult {
}
