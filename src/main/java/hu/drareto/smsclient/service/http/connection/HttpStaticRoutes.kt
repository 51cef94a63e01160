/*
 * Serves the web interface stored in the app's assets under web/ over Ktor GET routes. The
 * catch-all handler strips leading slashes, rejects api/ and ".." paths, and redirects index.html
 * and bare directory URLs to their trailing-slash form. It passes the remaining paths to
 * serveStaticAsset, which tries the candidate asset, then an optional fallback, then answers 404.
 * Paths without an extension fall back to web/index.html, so client-side routes still load the
 * app. tryReadAsset reads whole assets into memory and turns IOException into null; getContentType
 * picks the media type from the extension.
 */
package hu.drareto.smsclient.service.http.connection

import android.content.Context
import android.util.Log
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.request.queryString
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.IOException
import java.util.Locale

fun Route.configureStaticRoutes(appContext: Context) {
    get("/") {
        // No fallback is given, so a missing web/index.html gives a plain 404.
        call.serveStaticAsset(appContext, listOf("web/index.html"), null)
    }

    get("/{path...}") {
        val rawPath = call.request.path()
        val path = rawPath.trimStart('/')
        Log.d("Routing", "rawPath=$rawPath path=$path")

        when {
            // API-style paths get a text 404 here instead of index.html, so a client calling an
            // unknown API path sees an error rather than HTML.
            path.startsWith("api/") -> {
                call.respondText("Not Found", status = HttpStatusCode.NotFound)
            }
            // Any two consecutive dots are refused, including inside a file name such as a..b.js.
            path.contains("..") -> {
                call.respondText("Forbidden", status = HttpStatusCode.Forbidden)
            }
            else -> {
                val trimmed = path.trimEnd('/')
                when {
                    trimmed.endsWith("/index.html") || trimmed == "index.html" -> {
                        // Redirect /index.html -> / (with query)
                        val target = trimmed.removeSuffix("/index.html").removeSuffix("index.html").trimEnd('/')
                        val q = call.request.queryString()
                        // Worked example: docs/index.html with query x=1 gives target docs and
                        // location /docs/?x=1; a bare index.html gives target "" and location /.
                        val location = "/${target}${if (target.isNotEmpty()) "/" else ""}${if (q.isNotEmpty()) "?$q" else ""}"
                        call.respondRedirect(location, permanent = true)
                    }
                    else -> {
                        val lastSeg = trimmed.substringAfterLast('/', "")
                        // Only the last segment decides: css/app.css counts as a file, settings
                        // does not, and v1.2/ also counts because the trailing slash was trimmed.
                        val looksLikeFile = lastSeg.isNotEmpty() && lastSeg.contains(".")
                        if (looksLikeFile) {
                            val target = "web/$trimmed"
                            Log.d("Routing", "serving file assetPath=$target")
                            // A missing file gets 404 without the index.html fallback, so a broken
                            // asset link never receives the app page; the asset is read here and
                            // read again when served.
                            val exists = tryReadAsset(appContext, target) != null
                            if (exists) {
                                call.serveStaticAsset(appContext, listOf(target), null)
                            } else {
                                Log.d("Routing", "file not found assetPath=$target")
                                call.respondText("Not Found", status = HttpStatusCode.NotFound)
                            }
                        } else {
                             val isDirRequest = rawPath.endsWith("/") || path.endsWith("/")
                             if (isDirRequest) {
                                 // A trailing slash means a directory: its index.html is served,
                                 // or the app shell if that is missing.
                                 call.serveStaticAsset(appContext, listOf("web/$trimmed/index.html"), "web/index.html")
                             } else {
                                 val dirIdx = "web/$trimmed/index.html"
                                 val dirExists = tryReadAsset(appContext, dirIdx) != null
                                 if (dirExists) {
                                     val q = call.request.queryString()
                                     // Example: /docs?x=1 with web/docs/index.html present
                                     // redirects to /docs/?x=1, so relative links in that page
                                     // resolve inside docs/.
                                     call.respondRedirect("${rawPath}/${if (q.isNotEmpty()) "?$q" else ""}", permanent = true)
                                 } else {
                                     // Try as asset file (no extension but actual file), then SPA fallback
                                     call.serveStaticAsset(appContext, listOf("web/$trimmed"), "web/index.html")
                                 }
                             }
                         }
                    }
                }
            }
        }
    }
}

private suspend fun ApplicationCall.serveStaticAsset(
    appContext: Context,
    assetPaths: List<String>,
    fallbackPath: String?
) {
    // The header is appended before any respond call, so it applies to the asset and the 404 sent
    // from here alike.
    response.headers.append(HttpHeaders.CacheControl, "no-store")

    // The list order is the priority; the first readable path is sent and the rest are not tried.
    for (path in assetPaths) {
        val bytes = tryReadAsset(appContext, path)
        if (bytes != null) {
            respondBytes(bytes, getContentType(path))
            return
        }
    }
    if (fallbackPath != null) {
        val bytes = tryReadAsset(appContext, fallbackPath)
        if (bytes != null) {
            respondBytes(bytes, getContentType(fallbackPath))
            return
        }
    }

    respondText("Not Found", status = HttpStatusCode.NotFound)
}

private fun tryReadAsset(appContext: Context, assetPath: String): ByteArray? {
    return try {
        // AssetManager reports a missing asset as FileNotFoundException, an IOException, which
        // becomes null; use closes the stream after the full read.
        appContext.assets.open(assetPath).use { it.readBytes() }
    } catch (e: IOException) {
        null
    }
}

private fun getContentType(path: String): ContentType {
    // Example: web/app.JS gives js; web/v1.2/readme gives "2/readme" and falls to text/plain, as
    // does a path with no dot.
    val ext = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return when (ext) {
        "html", "htm" -> ContentType.Text.Html.withCharset(Charsets.UTF_8)
        "css" -> ContentType.Text.CSS.withCharset(Charsets.UTF_8)
        "js", "mjs" -> ContentType.Application.JavaScript.withCharset(Charsets.UTF_8)
        "json" -> ContentType.Application.Json.withCharset(Charsets.UTF_8)
        "webmanifest" -> ContentType("application", "manifest+json").withCharset(Charsets.UTF_8)
        "map" -> ContentType.Application.Json.withCharset(Charsets.UTF_8)
        "png" -> ContentType.Image.PNG
        "jpg", "jpeg" -> ContentType.Image.JPEG
        "gif" -> ContentType.Image.GIF
        "svg" -> ContentType("image", "svg+xml")
        "ico" -> ContentType("image", "x-icon")
        "woff" -> ContentType("font", "woff")
        "woff2" -> ContentType("font", "woff2")
        "ttf" -> ContentType("font", "ttf")
        "otf" -> ContentType("font", "otf")
        "eot" -> ContentType("application", "vnd.ms-fontobject")
        "txt" -> ContentType.Text.Plain.withCharset(Charsets.UTF_8)
        "xml" -> ContentType.Application.Xml.withCharset(Charsets.UTF_8)
        else -> ContentType.Text.Plain.withCharset(Charsets.UTF_8)
    }
}
