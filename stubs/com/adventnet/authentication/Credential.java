/* Stand-in for the maker's authentication framework: a signed-in user's credential, which a thread may carry (opaque here). */
package com.adventnet.authentication;

public class Credential {
}
