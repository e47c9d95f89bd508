/*
 * Gson type token for reading a JSON object as a map of strings.
 */
package app.coins

import com.google.gson.reflect.TypeToken

class StringMapToken : TypeToken<Map<String?, String?>?>()
