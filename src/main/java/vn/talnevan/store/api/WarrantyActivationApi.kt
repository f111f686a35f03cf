/*
 * Drives a two-step warranty activation against a web form. fetchFormMeta downloads the activation
 * page and scrapes nonces, a referer path, the province and product options and the ajax endpoint
 * into a FormMeta; submit then posts an ActivationForm together with that FormMeta to the
 * endpoint, so a FormMeta from a successful fetch is needed first. Both run blocking OkHttp calls
 * on one shared IO coroutine scope, try candidate page URLs in order, and hand a LoadResult to the
 * callback on the main dispatcher. Submit replies are read as JSON first, then scanned for HTML
 * marker classes and fixed phrases.
 */
package vn.talnevan.store.api

import android.util.Log
import com.google.gson.JsonParser
import java.util.Date
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import vn.talnevan.store.network.HttpStatusException
import vn.talnevan.store.network.StoreHttp
import vn.talnevan.store.network.isLikelyNetworkFailure
import vn.talnevan.store.util.WarrantyDateText

/**
 * Apart from the coroutine scope, the object holds only compiled Patterns, which are immutable;
 * each method makes its own Matcher, so concurrent fetches and submits share no mutable parsing
 * state.
 */
object WarrantyActivationApi {
  private const val TAG = "WarrantyActivationApi"
  private const val USER_AGENT =
    "Mozilla/5.0 (Linux; Android 10; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36"

  /**
   * value is the option's value attribute and label its visible text with inner tags stripped,
   * both entity-decoded and trimmed.
   */
  data class Option(
    val value: String,
    val label: String
  )

  /**
   * nonce is the single nonce chosen in fetchFormMetaOnce, and sourceUrl is the candidate the page
   * was actually loaded from, which submit reuses to widen its own candidate list.
   */
  data class FormMeta(
    val nonce: String,
    val referer: String,
    val provinces: List<Option>,
    val products: List<Option>,
    val sourceUrl: String,
    val ajaxUrl: String
  )

  /**
   * provinceValue and provinceLabel are posted under different field names, while productLabel is
   * posted under both product field names; dateActive is not read by submitOnce, which stamps the
   * current date itself.
   */
  data class ActivationForm(
    val fullName: String,
    val tel: String,
    val address: String,
    val provinceValue: String,
    val provinceLabel: String,
    val productLabel: String,
    val serial: String,
    val dateActive: String
  )

  /**
   * A Failure wrapped in LoadResult.Ok means the server answered but did not confirm activation;
   * LoadResult.Err is reserved for exceptions such as HTTP status or IO errors.
   */
  sealed class SubmitOutcome {
    object Success : SubmitOutcome()
    data class Failure(val message: String) : SubmitOutcome()
  }

  /**
   * SupervisorJob keeps one failed launch from cancelling the scope; the scope is never cancelled,
   * so work continues after the caller goes away and the callback still fires.
   */
  private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * The name attribute must come before value inside the same tag, since [^>]* cannot cross the
   * tag's closing bracket.
   */
  private val reNonce = Pattern.compile(
    "name=[\"']post_nonce_field[\"'][^>]*value=[\"']([^\"']+)[\"']",
    Pattern.CASE_INSENSITIVE
  )
  private val reAjaxNonce = Pattern.compile(
    "name=[\"']nonce[\"'][^>]*value=[\"']([^\"']+)[\"']",
    Pattern.CASE_INSENSITIVE
  )
  private val reReferer = Pattern.compile(
    "name=[\"']_wp_http_referer[\"'][^>]*value=[\"']([^\"']+)[\"']",
    Pattern.CASE_INSENSITIVE
  )
  private val reProvinceSelect = Pattern.compile(
    "<select[^>]*name=[\"']provinces[\"'][^>]*>(.*?)</select>",
    Pattern.CASE_INSENSITIVE or Pattern.DOTALL
  )
  private val reProductSelect = Pattern.compile(
    "<select[^>]*name=[\"']products[\"'][^>]*>(.*?)</select>",
    Pattern.CASE_INSENSITIVE or Pattern.DOTALL
  )
  private val reOption = Pattern.compile(
    "<option[^>]*value=[\"']([^\"']*)[\"'][^>]*>(.*?)</option>",
    Pattern.CASE_INSENSITIVE or Pattern.DOTALL
  )
  /**
   * These two read "key": "value" pairs, as written in an inline script object, rather than form
   * inputs.
   */
  private val reTalnevanAjaxUrl = Pattern.compile(
    "[\"']ajaxUrl[\"']\\s*:\\s*[\"']([^\"']+)[\"']",
    Pattern.CASE_INSENSITIVE
  )
  private val reTalnevanNonce = Pattern.compile(
    "[\"']nonce[\"']\\s*:\\s*[\"']([^\"']+)[\"']",
    Pattern.CASE_INSENSITIVE
  )
  /**
   * Can be overridden with a JVM system property; every unparsable or blank page URL falls back to
   * this value.
   */
  val DEFAULT_ACTIVATION_URL: String = System.getProperty("talnevan.warranty.activation", "https://shop.example/baohanh/")

  /**
   * Tried in order: a div/p/span/li element carrying the error class, then any element, then a div
   * whose class attribute need not be preceded by whitespace. The backreference ties the content
   * to the first closing tag with the same name as the opening one.
   */
  private val activationErrorPatterns = listOf(
    Pattern.compile(
      "<(div|p|span|li)[^>]*\\sclass\\s*=\\s*[\"'][^\"']*\\bactive-warranty-error\\b[^\"']*[\"'][^>]*>([\\s\\S]*?)</\\1>",
      Pattern.CASE_INSENSITIVE
    ),
    Pattern.compile(
      "<([a-zA-Z][a-zA-Z0-9]*)[^>]*\\sclass\\s*=\\s*[\"'][^\"']*\\bactive-warranty-error\\b[^\"']*[\"'][^>]*>([\\s\\S]*?)</\\1>",
      Pattern.CASE_INSENSITIVE
    ),
    Pattern.compile(
      "<div[^>]*class\\s*=\\s*[\"'][^\"']*\\bactive-warranty-error\\b[^\"']*[\"'][^>]*>([\\s\\S]*?)</div>",
      Pattern.CASE_INSENSITIVE
    )
  )
  private val activationSuccessPatterns = listOf(
    Pattern.compile(
      "<(div|p|span|li)[^>]*\\sclass\\s*=\\s*[\"'][^\"']*\\bactive-warranty-success\\b[^\"']*[\"'][^>]*>([\\s\\S]*?)</\\1>",
      Pattern.CASE_INSENSITIVE
    ),
    Pattern.compile(
      "<([a-zA-Z][a-zA-Z0-9]*)[^>]*\\sclass\\s*=\\s*[\"'][^\"']*\\bactive-warranty-success\\b[^\"']*[\"'][^>]*>([\\s\\S]*?)</\\1>",
      Pattern.CASE_INSENSITIVE
    ),
    Pattern.compile(
      "<div[^>]*class\\s*=\\s*[\"'][^\"']*\\bactive-warranty-success\\b[^\"']*[\"'][^>]*>([\\s\\S]*?)</div>",
      Pattern.CASE_INSENSITIVE
    )
  )
  /**
   * Loose fallback when no element pattern matches: takes the text from the marker's next ">" up
   * to the first "</", so for class="active-warranty-error"><b>Bad</b> it captures only "<b>Bad".
   */
  private val reAnyActivationError = Pattern.compile(
    "active-warranty-error[^>]*>\\s*([\\s\\S]*?)\\s*</",
    Pattern.CASE_INSENSITIVE
  )
  private val reAnyActivationSuccess = Pattern.compile(
    "active-warranty-success[^>]*>\\s*([\\s\\S]*?)\\s*</",
    Pattern.CASE_INSENSITIVE
  )
  /**
   * Used when the server signals failure but no readable message can be extracted.
   */
  private const val FALLBACK_ACTIVATION_SERVER_ERROR =
    "Có lỗi từ máy chủ khi kích hoạt. Vui lòng kiểm tra lại thông tin."

  /**
   * Candidates are computed on the calling thread; the loop stops at the first Ok. If every
   * candidate throws, the last exception becomes a LoadResult.Err flagged by
   * isLikelyNetworkFailure; an empty candidate list yields an IllegalStateException instead.
   */
  fun fetchFormMeta(pageUrl: String, callback: (LoadResult<FormMeta>) -> Unit) {
    val candidates = activationUrlCandidates(pageUrl)
    ioScope.launch {
      val result = try {
        var last: LoadResult<FormMeta>? = null
        var lastError: Throwable? = null
        for (candidate in candidates) {
          try {
            val attempt = fetchFormMetaOnce(candidate)
            if (attempt is LoadResult.Ok) {
              last = attempt
              break
            }
            // Err results are recorded like exceptions, so the next candidate is still tried and
            // the last error wins.
            if (attempt is LoadResult.Err) {
              lastError = attempt.error
              Log.w(TAG, "fetchFormMeta invalid payload on $candidate: ${attempt.error.message}")
            }
          } catch (e: Throwable) {
            lastError = e
            Log.w(TAG, "fetchFormMeta failed on $candidate", e)
          }
        }
        last ?: throw (lastError ?: IllegalStateException("No activation URL candidate available"))
      } catch (e: Throwable) {
        Log.e(TAG, "fetchFormMeta failed", e)
        LoadResult.Err(e, isLikelyNetworkFailure(e))
      }
      // The callback always runs on the main dispatcher, whether the result is Ok or Err.
      withContext(Dispatchers.Main) { callback(result) }
    }
  }

  fun submit(
    pageUrl: String,
    meta: FormMeta,
    form: ActivationForm,
    callback: (LoadResult<SubmitOutcome>) -> Unit
  ) {
    // toSet keeps first-seen order while dropping duplicates, so the caller's page URL and its
    // host twin are tried before the URL the form was fetched from.
    val candidates = (activationUrlCandidates(pageUrl) + activationUrlCandidates(meta.sourceUrl)).toSet().toList()
    ioScope.launch {
      val result = try {
        var outcome: LoadResult<SubmitOutcome>? = null
        var lastError: Throwable? = null
        for (candidate in candidates) {
          try {
            // Any returned outcome ends the loop, including Failure; only a thrown exception moves
            // on to the next candidate.
            outcome = submitOnce(candidate, meta, form)
            break
          } catch (e: Throwable) {
            lastError = e
            Log.w(TAG, "submit failed on $candidate", e)
          }
        }
        outcome ?: throw (lastError ?: IllegalStateException("No activation URL candidate available"))
      } catch (e: Throwable) {
        Log.e(TAG, "submit failed", e)
        LoadResult.Err(e, isLikelyNetworkFailure(e))
      }
      withContext(Dispatchers.Main) { callback(result) }
    }
  }

  /**
   * Only the first match counts; group 1 is entity-decoded, whitespace-collapsed and trimmed, and
   * no match yields "".
   */
  private fun extractFirst(pattern: Pattern, text: String): String {
    val matcher = pattern.matcher(text)
    return if (matcher.find()) {
      decodeHtml(matcher.group(1).orEmpty()).trim()
    } else {
      ""
    }
  }

  /**
   * Options keep document order; an option with an empty value attribute is still collected here
   * and filtered later by the caller.
   */
  private fun parseOptions(selectBody: String): List<Option> {
    if (selectBody.isBlank()) return emptyList()
    val options = mutableListOf<Option>()
    val matcher = reOption.matcher(selectBody)
    while (matcher.find()) {
      val value = decodeHtml(matcher.group(1).orEmpty()).trim()
      val label = decodeHtml(stripTags(matcher.group(2).orEmpty())).trim()
      options.add(Option(value = value, label = label))
    }
    return options
  }

  /**
   * Duplicates are detected case-insensitively on the value and label pair, keeping the first
   * spelling; for example ("A", "x") then (" a ", "X") leaves one Option ("A", "x").
   */
  private fun normalizeOptions(options: List<Option>): List<Option> {
    if (options.isEmpty()) return options
    val seen = linkedSetOf<String>()
    val out = mutableListOf<Option>()
    options.forEach { option ->
      val key = "${option.value.trim().lowercase()}|${option.label.trim().lowercase()}"
      if (key !in seen) {
        seen.add(key)
        out.add(Option(value = option.value.trim(), label = option.label.trim()))
      }
    }
    return out
  }

  private fun extractFromActivationPatterns(patterns: List<Pattern>, html: String): String {
    for (pattern in patterns) {
      val matcher = pattern.matcher(html)
      if (matcher.find()) {
        // The first two patterns capture the tag name as group 1 and the text as group 2, while
        // the div-only pattern has a single group, so the group count picks the text group. A
        // match whose text is blank after cleanup falls through to the next pattern.
        val raw = if (matcher.groupCount() == 2) matcher.group(2).orEmpty() else matcher.group(1).orEmpty()
        val cleaned = decodeHtml(stripTags(raw)).trim()
        if (cleaned.isNotBlank()) return cleaned
      }
    }
    return ""
  }

  /**
   * For each source, the element patterns are tried before the loose fallback, and the first
   * non-blank text wins; success extraction below follows the same order.
   */
  private fun extractActivationErrorText(payload: String): String {
    for (source in parseSources(payload)) {
      val fromPatterns = extractFromActivationPatterns(activationErrorPatterns, source)
      if (fromPatterns.isNotBlank()) return fromPatterns
      val matcher = reAnyActivationError.matcher(source)
      if (matcher.find()) {
        val cleaned = decodeHtml(stripTags(matcher.group(1).orEmpty())).trim()
        if (cleaned.isNotBlank()) return cleaned
      }
    }
    return ""
  }

  private fun extractActivationSuccessText(payload: String): String {
    for (source in parseSources(payload)) {
      val fromPatterns = extractFromActivationPatterns(activationSuccessPatterns, source)
      if (fromPatterns.isNotBlank()) return fromPatterns
      val matcher = reAnyActivationSuccess.matcher(source)
      if (matcher.find()) {
        val cleaned = decodeHtml(stripTags(matcher.group(1).orEmpty())).trim()
        if (cleaned.isNotBlank()) return cleaned
      }
    }
    return ""
  }

  /**
   * Tags become spaces rather than nothing, so "a<br>b" yields "a b" instead of "ab"; decodeHtml
   * later collapses the extra spaces.
   */
  private fun stripTags(input: String): String {
    return input.replace(Regex("<[^>]+>"), " ")
  }

  /**
   * "&amp;" is replaced first, so "&amp;lt;" ends up as "<". All whitespace runs, including
   * newlines, collapse to a single space.
   */
  private fun decodeHtml(raw: String): String {
    var out = raw
      .replace("&amp;", "&")
      .replace("&quot;", "\"")
      .replace("&#39;", "'")
      .replace("&lt;", "<")
      .replace("&gt;", ">")
      .replace("&nbsp;", " ")
    out = Regex("\\s+").replace(out, " ")
    return out
  }

  private fun normalizeServerPayload(raw: String): String {
    var out = raw.trim()
    if (out.isEmpty()) return out
    if (out.length >= 2 && out.first() == '"' && out.last() == '"') {
      out = out.substring(1, out.length - 1)
    }
    out = out
      .replace("\\\"", "\"")
      .replace("\\/", "/")
      .replace("\\n", "\n")
      .replace("\\r", "\r")
      .replace("\\t", "\t")
    return decodeUnicodeEscapes(out)
  }

  private fun decodeUnicodeEscapes(input: String): String {
    val out = StringBuilder(input.length)
    var i = 0
    while (i < input.length) {
      val ch = input[i]
      if (ch == '\\' && i + 5 < input.length && input[i + 1] == 'u') {
        val hex = input.substring(i + 2, i + 6)
        val codePoint = hex.toIntOrNull(16)
        if (codePoint != null) {
          out.append(codePoint.toChar())
          i += 6
          continue
        }
      }
      out.append(ch)
      i += 1
    }
    return out.toString()
  }

  /**
   * normalizeServerPayload runs first, then a pass with HTML entities decoded, so markers written
   * as "&lt;div ...&gt;" are also found. The set drops the second source when it equals the first.
   */
  private fun parseSources(payload: String): List<String> {
    val sources = linkedSetOf<String>()
    val normalized = normalizeServerPayload(payload)
    if (normalized.isNotBlank()) sources.add(normalized)
    val decoded = decodeHtml(normalized)
    if (decoded.isNotBlank()) sources.add(decoded)
    return sources.toList()
  }

  /**
   * Throws on transport errors or non-2xx status and otherwise returns Ok, so fetchFormMeta's loop
   * only moves on after an exception.
   */
  private fun fetchFormMetaOnce(target: String): LoadResult<FormMeta> {
    val request = Request.Builder()
      .url(target)
      .header("User-Agent", USER_AGENT)
      .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
      .get()
      .build()
    val body = StoreHttp.jsonClient.newCall(request).execute().use { response ->
      if (!response.isSuccessful) throw HttpStatusException(response.code)
      response.body?.string().orEmpty()
    }
    val nonce = extractFirst(reNonce, body)
    // A missing referer input falls back to a fixed path; submitOnce only sends the field when it
    // is non-empty, so this default means it is always sent.
    val referer = extractFirst(reReferer, body).ifEmpty { "/baohanh/" }
    val provinces = parseOptions(extractFirst(reProvinceSelect, body))
    val products = parseOptions(extractFirst(reProductSelect, body))
    // Provinces need both a value and a label, and if none survive, the built-in list is used, so
    // the form never gets an empty province choice. Products only need a label, because submit
    // posts the label.
    val normalizedProvinces = normalizeOptions(provinces)
      .filter { it.value.isNotBlank() && it.label.isNotBlank() }
      .ifEmpty { provinceFallback }
    val normalizedProducts = normalizeOptions(products)
      .filter { it.label.isNotBlank() }
    val ajaxUrl = extractFirst(reTalnevanAjaxUrl, body).ifEmpty { defaultAjaxUrl(target) }
    val ajaxNonce = extractFirst(reAjaxNonce, body)
    val fallbackPageNonce = extractFirst(reTalnevanNonce, body)
    // Nonce precedence: the hidden input named "nonce", then the script-object nonce, then
    // post_nonce_field; the chosen one is posted under both nonce field names.
    val resolvedNonce = ajaxNonce.ifEmpty {
      if (fallbackPageNonce.isNotEmpty()) fallbackPageNonce else nonce
    }

    if (nonce.isBlank()) {
      Log.w(TAG, "post_nonce_field not found on $target, continue without nonce")
    }
    return LoadResult.Ok(
      FormMeta(
        nonce = resolvedNonce,
        referer = referer,
        provinces = normalizedProvinces,
        products = normalizedProducts,
        sourceUrl = target,
        ajaxUrl = ajaxUrl
      )
    )
  }

  private fun submitOnce(
    target: String,
    meta: FormMeta,
    form: ActivationForm
  ): LoadResult<SubmitOutcome> {
    // The ajax endpoint comes from the fetched FormMeta, so the candidate mostly changes the
    // Referer header; only a blank ajaxUrl makes the endpoint follow the candidate's host.
    val ajaxTarget = meta.ajaxUrl.trim().ifEmpty { defaultAjaxUrl(target) }
    // Activation and expiry dates are computed at submit time, with expiry derived from the
    // activation text one year ahead.
    val dateActive = WarrantyDateText.formatWebSubmitIso(Date())
    val dateExp = WarrantyDateText.addOneYearWebSubmitIso(dateActive)
    // Each user value is trimmed and most are posted under two field names each, with a fixed
    // action and submit value.
    val builder = FormBody.Builder()
      .add("fullName", form.fullName.trim())
      .add("name", form.fullName.trim())
      .add("tel", form.tel.trim())
      .add("phone", form.tel.trim())
      .add("address", form.address.trim())
      .add("provinces", form.provinceValue.trim())
      .add("province", form.provinceLabel.trim())
      .add("products", form.productLabel.trim())
      .add("product", form.productLabel.trim())
      .add("dateActive", dateActive)
      .add("dateExp", dateExp)
      .add("serial", form.serial.trim())
      .add("imei", form.serial.trim())
      .add("action", "active_warranty")
      .add("submit", "Kích hoạt")
    val nonce = meta.nonce.trim()
    if (nonce.isNotEmpty()) {
      builder.add("nonce", nonce)
      builder.add("post_nonce_field", nonce)
    }
    val referer = meta.referer.trim()
    if (referer.isNotEmpty()) builder.add("_wp_http_referer", referer)
    val body = builder.build()
    val request = Request.Builder()
      .url(ajaxTarget)
      .header("User-Agent", USER_AGENT)
      .header("Accept", "application/json,text/javascript,*/*;q=0.8")
      .header("Referer", target)
      .header("X-Requested-With", "XMLHttpRequest")
      .post(body)
      .build()

    // A non-2xx status throws HttpStatusException, which submit treats as a reason to try the next
    // candidate.
    val payload = StoreHttp.jsonClient.newCall(request).execute().use { response ->
      if (!response.isSuccessful) throw HttpStatusException(response.code)
      response.body?.string().orEmpty()
    }

    // A JSON reply with a boolean "success" decides the outcome outright; anything else falls
    // through to HTML scanning.
    parseAjaxOutcome(payload)?.let { return it }

    val normalized = normalizeServerPayload(payload)
    val lower = normalized.lowercase()
    val hasErrorSignal = lower.contains("active-warranty-error")
    val hasSuccessSignal = lower.contains("active-warranty-success")
    val extractedError = extractActivationErrorText(normalized)
    // Error signals are checked before success ones, so a payload carrying both markers is
    // reported as Failure, with the extracted text or the fallback message.
    if (hasErrorSignal || extractedError.isNotBlank()) {
      return LoadResult.Ok(
        SubmitOutcome.Failure(extractedError.ifBlank { FALLBACK_ACTIVATION_SERVER_ERROR })
      )
    }
    val extractedSuccess = extractActivationSuccessText(normalized)

    // Besides the marker class and extracted success text, fixed phrases count as confirmation,
    // each matched in an accented and an unaccented spelling against the lowercased payload.
    val success = hasSuccessSignal ||
      extractedSuccess.isNotBlank() ||
      lower.contains("kích hoạt thành công") ||
      lower.contains("kich hoat thanh cong") ||
      lower.contains("đang được xử lý trong 48h") ||
      lower.contains("dang duoc xu ly trong 48h") ||
      lower.contains("đăng ký thành công") ||
      lower.contains("dang ky thanh cong")
    // Only the first 320 characters are logged, keeping the log line bounded for large HTML
    // replies.
    if (!success) {
      Log.w(TAG, "submit ambiguous response (prefix=${normalized.take(320)})")
    }
    return if (success) {
      LoadResult.Ok(SubmitOutcome.Success)
    } else {
      LoadResult.Ok(
        SubmitOutcome.Failure("Không nhận được xác nhận thành công từ máy chủ.")
      )
    }
  }

  private fun parseAjaxOutcome(raw: String): LoadResult<SubmitOutcome>? {
    val trimmed = raw.trim()
    // Returns null, not an error, for non-JSON text, unparsable JSON, a top-level array or a
    // missing or null "success" field, so the caller can still scan the payload as HTML.
    if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) return null
    val root = runCatching { JsonParser.parseString(trimmed) }.getOrNull() ?: return null
    if (!root.isJsonObject) return null
    val rootObject = root.asJsonObject
    // asBoolean throws for a non-primitive "success" value; that exception leaves submitOnce and
    // makes submit try the next candidate.
    val success = rootObject.get("success")?.takeUnless { it.isJsonNull }?.asBoolean ?: return null
    // "data" is either an object with a message or, as many ajax replies give it, the message
    // itself as a plain string.
    val data = rootObject.get("data")
    val dataObject = data?.takeIf { it.isJsonObject }?.asJsonObject
    val message = (dataObject?.get("message") ?: data?.takeIf { it.isJsonPrimitive })
      ?.takeUnless { it.isJsonNull }?.asString.orEmpty().trim()
    return if (success) {
      LoadResult.Ok(SubmitOutcome.Success)
    } else {
      LoadResult.Ok(
        SubmitOutcome.Failure(message.ifEmpty { FALLBACK_ACTIVATION_SERVER_ERROR })
      )
    }
  }

  /**
   * Used only when the scraped province select yields no option with both a value and a label.
   */
  private val provinceFallback = listOf(
    Option("HANOI", "Hà Nội"),
    Option("HOCHIMINH", "Hồ Chí Minh"),
    Option("ANGIANG", "An Giang"),
    Option("BACGIANG", "Bắc Giang"),
    Option("BACKAN", "Bắc Kạn"),
    Option("BACLIEU", "Bạc Liêu"),
    Option("BACNINH", "Bắc Ninh"),
    Option("BARIAVUNGTAU", "Bà Rịa - Vũng Tàu"),
    Option("BENTRE", "Bến Tre"),
    Option("BINHDINH", "Bình Định"),
    Option("BINHDUONG", "Bình Dương"),
    Option("BINHPHUOC", "Bình Phước"),
    Option("BINHTHUAN", "Bình Thuận"),
    Option("CAMAU", "Cà Mau"),
    Option("CANTHO", "Cần Thơ"),
    Option("CAOBANG", "Cao Bằng"),
    Option("DAKLAK", "Đắk Lắk"),
    Option("DAKNONG", "Đắk Nông"),
    Option("DANANG", "Đà Nẵng"),
    Option("DIENBIEN", "Điện Biên"),
    Option("DONGNAI", "Đồng Nai"),
    Option("DONGTHAP", "Đồng Tháp"),
    Option("GIALAI", "Gia Lai"),
    Option("HAGIANG", "Hà Giang"),
    Option("HAIDUONG", "Hải Dương"),
    Option("HAIPHONG", "Hải Phòng"),
    Option("HANAM", "Hà Nam"),
    Option("HATINH", "Hà Tĩnh"),
    Option("HAUGIANG", "Hậu Giang"),
    Option("HOABINH", "Hòa Bình"),
    Option("HUNGYEN", "Hưng Yên"),
    Option("KHANHHOA", "Khánh Hòa"),
    Option("KIENGIANG", "Kiên Giang"),
    Option("KONTUM", "Kon Tum"),
    Option("LAICHAU", "Lai Châu"),
    Option("LAMDONG", "Lâm Đồng"),
    Option("LANGSON", "Lạng Sơn"),
    Option("LAOCAI", "Lào Cai"),
    Option("LONGAN", "Long An"),
    Option("NAMDINH", "Nam Định"),
    Option("NGHEAN", "Nghệ An"),
    Option("NINHBINH", "Ninh Bình"),
    Option("NINHTHUAN", "Ninh Thuận"),
    Option("PHUTHO", "Phú Thọ"),
    Option("PHUYEN", "Phú Yên"),
    Option("QUANGBINH", "Quảng Bình"),
    Option("QUANGNAM", "Quảng Nam"),
    Option("QUANGNGAI", "Quảng Ngãi"),
    Option("QUANGNINH", "Quảng Ninh"),
    Option("QUANGTRI", "Quảng Trị"),
    Option("SOCTRANG", "Sóc Trăng"),
    Option("SONLA", "Sơn La"),
    Option("TAYNINH", "Tây Ninh"),
    Option("THAIBINH", "Thái Bình"),
    Option("THAINGUYEN", "Thái Nguyên"),
    Option("THANHHOA", "Thanh Hóa"),
    Option("THUATHIENHUE", "Thừa Thiên Huế"),
    Option("TIENGIANG", "Tiền Giang"),
    Option("TRAVINH", "Trà Vinh"),
    Option("TUYENQUANG", "Tuyên Quang"),
    Option("VINHLONG", "Vĩnh Long"),
    Option("VINHPHUC", "Vĩnh Phúc"),
    Option("YENBAI", "Yên Bái")
  )

  private fun activationUrlCandidates(pageUrl: String): List<String> {
    val normalized = normalizeActivationUrl(pageUrl)
    val parsed = normalized.toHttpUrlOrNull() ?: return listOf(DEFAULT_ACTIVATION_URL)
    val out = linkedSetOf(normalized)
    val host = parsed.host.lowercase()
    if (host == "shop.example") {
      out.add(parsed.newBuilder().host("www.shop.example").build().toString())
    } else if (host == "www.shop.example") {
      out.add(parsed.newBuilder().host("shop.example").build().toString())
    }
    return out.toList()
  }

  /**
   * Blank or unparsable input becomes DEFAULT_ACTIVATION_URL; otherwise a trailing slash is
   * appended to the path, so "/a" becomes "/a/" and "/a/" stays as is, which lets both spellings
   * dedupe to the same candidate.
   */
  private fun normalizeActivationUrl(raw: String): String {
    val candidate = raw.trim().ifEmpty { DEFAULT_ACTIVATION_URL }
    val parsed = candidate.toHttpUrlOrNull() ?: return DEFAULT_ACTIVATION_URL
    val encodedPath = parsed.encodedPath.let { if (it.endsWith("/")) it else "$it/" }
    return parsed.newBuilder().encodedPath(encodedPath).build().toString()
  }

  /**
   * Keeps only the scheme and host of the page URL, dropping port, path and query, so a page under
   * any path maps to the same admin-ajax endpoint; an unparsable URL falls back to a fixed
   * endpoint.
   */
  private fun defaultAjaxUrl(pageUrl: String): String {
    val parsed = pageUrl.toHttpUrlOrNull() ?: return "https://shop.example/wp-admin/admin-ajax.php"
    return "${parsed.scheme}://${parsed.host}/wp-admin/admin-ajax.php"
  }
}
