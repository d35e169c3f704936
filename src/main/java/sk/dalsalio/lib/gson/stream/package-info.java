/**
 * Makes Error Prone flag ignored return values from this package's methods.
 */
@CheckReturnValue
package sk.dalsalio.lib.gson.stream;

import com.google.errorprone.annotations.CheckReturnValue;
