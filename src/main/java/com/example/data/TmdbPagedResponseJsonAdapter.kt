/*
 * Reads and writes TmdbPagedResponse JSON through Moshi. fromJson matches each key against options
 * and passes its value to the list or string adapter. It records in mask0 which of the three
 * properties appeared. toJson writes the same three keys in a fixed order. When every key is
 * present, fromJson calls the public constructor directly. Otherwise it looks up a
 * default-argument constructor by reflection once, caches it in constructorRef and reuses it on
 * later calls.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TmdbPagedResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TmdbPagedResponse>() {
  /**
   * The position of each name here is the index selectName returns, so this order must match the
   * numbered branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("results", "status_message",
      "error")

  private val nullableListOfTmdbMediaResultAdapter: JsonAdapter<List<TmdbMediaResult>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TmdbMediaResult::class.java),
      emptySet(), "results")

  /**
   * One string adapter serves both status_message and error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "statusMessage")

  /**
   * Volatile so that a constructor cached by one thread is visible to other threads. If two
   * threads race, the lookup just runs twice and both store the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<TmdbPagedResponse>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("TmdbPagedResponse").append(')') }

  override fun fromJson(reader: JsonReader): TmdbPagedResponse {
    var results: List<TmdbMediaResult>? = null
    var statusMessage: String? = null
    var error: String? = null
    // Every bit starts set, and reading a key clears its bit even when the JSON value is null. So
    // an explicit null is kept rather than replaced by a default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          results = nullableListOfTmdbMediaResultAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          statusMessage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -8 is -1 with bits 0 to 2 cleared, which means all three keys were present.
    if (mask0 == -8) {
      return TmdbPagedResponse(
        results = results,
        statusMessage = statusMessage,
        error = error
      )
    } else {
      // Keys that were missing leave their bits set, which tells Kotlin's default-argument
      // constructor to use the declared default. For example, if only "results" is present, mask0
      // is -2, so statusMessage and error take their defaults. The trailing null fills the marker
      // parameter.
      val localConstructor: Constructor<TmdbPagedResponse> = this.constructorRef ?:
          TmdbPagedResponse::class.java.getDeclaredConstructor(List::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          results,
          statusMessage,
          error,
          mask0,
          null
      )
    }
  }

  /**
   * Unlike fromJson, this method rejects a null value instead of writing it as JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: TmdbPagedResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("results")
    nullableListOfTmdbMediaResultAdapter.toJson(writer, value_.results)
    writer.name("status_message")
    nullableStringAdapter.toJson(writer, value_.statusMessage)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
