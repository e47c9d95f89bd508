/*
 * Gson type token for a map from keys to lists of string maps.
 */
package app.coins

import com.google.gson.reflect.TypeToken

class SymbolMapToken : TypeToken<Map<String?, List<Map<String?, String?>?>?>?>()
