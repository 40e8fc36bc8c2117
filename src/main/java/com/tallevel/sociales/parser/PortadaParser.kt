/*
 * Turns one JSON response into app objects: infostats, ad settings, a parent grvideo, a header and
 * a list of article elements, each stored in the caller's downloadData map under the KEY_
 * constants. parse handles the top-level sections in a fixed order. Each element then goes through
 * buildArticle(JSONObject), which picks a type-specific builder from tipoContenido. Nested extras
 * and riel children re-enter buildArticle, so a tree of any depth is built. The only state shared
 * between the sections is parentGrVideo, which parse sets before elements are built and
 * buildArticleVideo reads as its fallback.
 */
package com.tallevel.sociales.parser

import android.content.Context

import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.objects.Anuncio
import com.tallevel.sociales.objects.Articulo
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloGaleria
import com.tallevel.sociales.objects.ArticuloHeader
import com.tallevel.sociales.objects.ArticuloRel
import com.tallevel.sociales.objects.ArticuloRiel
import com.tallevel.sociales.objects.ArticuloVideo
import com.tallevel.sociales.objects.ArticuloWeb
import com.tallevel.sociales.objects.Extras
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.objects.GrVideo
import com.tallevel.sociales.objects.Header
import com.tallevel.sociales.objects.HubInfo
import com.tallevel.sociales.objects.IS3
import com.tallevel.sociales.objects.IncludeRS
import com.tallevel.sociales.objects.MediaElement
import com.tallevel.sociales.objects.TopCincoFT
import com.tallevel.sociales.objects.VideoLight

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each field is filled in place by parse, which appends to the lists without clearing them, so
 * calling parse twice on one instance adds the second response after the first.
 */
class PortadaParser : JsonDownloader.JsonParser {
    
    /**
     * Its idMod, idFp and fechaPub are overwritten only when the response has an infostats object.
     */
    private var infostats3 = IS3()
    /**
     * Only top-level elements land here, in response order; extras and riel children hang off
     * their parent article instead.
     */
    private var lstArticulos : MutableList<ArticuloBase> = ArrayList()
    private var header : Header = Header()
    private var adConfigs : MutableList<AdConfig> = ArrayList()


    /**
     * Null until parse meets a top-level grvideo, and never reset afterwards. Its values are the
     * fallbacks for any element-level grvideo key that buildArticleVideo finds missing.
     */
    private var parentGrVideo : GrVideo? = null

    /**
     * With this constructor the parsed results are reachable only through the downloadData map
     * passed to parse.
     */
    constructor() {

    }

    /**
     * A null argument is replaced by a fresh instance, while a non-null list is used as is, so the
     * caller's own lists receive the parsed ads and articles.
     */
    constructor(context: Context?, infostats3: IS3?, lstArticulos: MutableList<ArticuloBase>?, header: Header?, adConfigs: MutableList<AdConfig>?) {
        this.infostats3 = infostats3?: IS3()
        this.lstArticulos = lstArticulos ?: ArrayList()
        this.header = header?: Header()
        this.adConfigs = adConfigs ?: ArrayList()
    }
    
    /**
     * Starts from the defaults of HubInfo(tipoArt), and each layout key that is missing keeps its
     * default through the optInt fallback. estilo is read from the element itself, not from
     * layout, and only when layout exists. A missing color or textColor becomes null, but a
     * missing borderColor keeps its default. Types 5, 6 and 11 then override styleId even when
     * layout gave one, so tipoArt 6 with layout id 20 ends with styleId 140.
     */
    private fun buildHubInfo(jObject: JSONObject, tipoArt: Int): HubInfo {
        val info = HubInfo(tipoArt)
        val layout = jObject.optJSONObject(LAYOUT)
        if(layout!=null){
            info.pos = layout.optInt(POS, info.pos)
            info.posA = layout.optInt(A, info.posA)
            info.posB = layout.optInt(B, info.posB)
            info.posC = layout.optInt(C, info.posC)
            info.posD = layout.optInt(D, info.posD)
            info.sizeA = layout.optInt(SIZE_A, info.sizeA)
            info.sizeB = layout.optInt(SIZE_B, info.sizeB)
            info.sizeC = layout.optInt(SIZE_C, info.sizeC)
            info.sizeD = layout.optInt(SIZE_D, info.sizeD)
            info.styleId = layout.optInt(ID, info.styleId)
            val estilo = jObject.optJSONObject(ESTILO)
            if(estilo!=null){
                info.color = estilo.optString(S_COLOR, null)
                info.textColor = estilo.optString(S_TEXTCOLOR, null)
                info.borderColor = estilo.optString(S_BORDERCOLOR, info.borderColor)
            }
        }
        // Some article types always use a fixed hub style
        when(tipoArt){
            5 ->{
                info.styleId = 150
            }
            6 ->{
                info.styleId = 140
            }
            11 ->{
                info.styleId = 90
            }
        }
        return info
    }

    /**
     * A missing numeric key gives 0 and a missing string gives null. Unlike buildArticleVideo, it
     * does not fall back to parentGrVideo.
     */
    private fun buildGrVideo(jGrVideo : JSONObject) : GrVideo{
        val gv = GrVideo()
        gv.idCanal = jGrVideo.optInt(ID_CANAL, 0)
        gv.feedUrl = jGrVideo.optString(FEED_URL, null)
        gv.idPrograma = jGrVideo.optInt(ID_PROGRAMA, 0)
        gv.idCategoriaPrograma = jGrVideo.optInt(ID_CATEGORIA_PROGRAMA, 0)
        gv.nombre = jGrVideo.optString(NOMBRE, null)
        return gv
    }

    /**
     * A null object yields an empty Foto. Missing string keys give an empty string, since
     * optString has no fallback here.
     */
    private fun buildFoto(jFoto : JSONObject?) : Foto{
        val foto = Foto()
        if(jFoto!=null){
            foto.imageUrl = jFoto.optString(IMAGEN_URL)
            foto.pie = jFoto.optString(PIE)
            foto.tipowss = jFoto.optString(SHARE_PATH)
            // Only a modo that reads as exactly "1" marks the image vertical; optString turns a
            // numeric 1 into "1", but "0" or a missing key gives false.
            foto.isImgVertical = "1".equals(jFoto.optString(MODO))
            foto.it = jFoto.optString(IT)
        }
        return foto
    }

    private fun buildVideoLight(jObject: JSONObject): VideoLight {
        val video = VideoLight()
        video.is3idfp = jObject.optString(IS3IDFP)
        video.is3fechapub = jObject.optString(IS3FECHAPUB)
        video.idVideo = jObject.optInt(ID)
        video.imageUrl = jObject.optString(IMAGEN_URL)

        video.titulo = jObject.optString(TITULO)
        video.categoria = jObject.optString(CATEGORIA)
        video.resumen = jObject.optString(RESUMEN)
        video.videoUrl = jObject.optString(VIDEO_URL)
        video.providerIdVideo = jObject.optString(PROVIDER_ID_VIDEO)
        video.discoverUrl = jObject.optString(DISCOVER_URL)
        // -1 marks a missing tipoVideo2, and the special rules below treat it like any type other
        // than 1.
        video.tipoVideo = jObject.optInt(TIPO_VIDEO_2, -1)
        video.sharePath = jObject.optString(SHARE_PATH)
        video.urlCanonica = jObject.optString(URL_CANONICA)
        video.cxSiteIndex = jObject.optInt(CX_SITEINDEX, 0)
        video.it = jObject.optString(IT)

        //Configuraciones especiales
        if (video.tipoVideo == 3 && jObject.has(IDYOUTUBE)) {
            video.providerIdVideo = jObject.optString(IDYOUTUBE)
        }
        // For every type except 1, mp4Url wins when present; otherwise the fallback keeps the
        // videoURL read above.
        if (video.tipoVideo != 1) {
            video.videoUrl = jObject.optString(MP4_URL, video.videoUrl)
        }
        val grvideo = jObject.optJSONObject(GR_VIDEO)
        if (grvideo != null) video.grVideo = buildGrVideo(grvideo)

        return video
    }

    /**
     * Only tipoContenido 2 (a VideoLight) and 8 (a Foto) produce an element. Any other value,
     * including a missing key that optInt reads as 0, returns null, and callers drop the entry.
     */
    private fun buildMediaElement(jMediaElement : JSONObject): MediaElement?{
        return when(jMediaElement.optInt(TIPO_CONTENIDO)){
            2 -> buildVideoLight(jMediaElement)
            8 -> buildFoto(jMediaElement)
            else ->{
                null
            }
        }
    }


    /**
     * An entry is kept only when it is an object with an index of at least 0 and an html string;
     * dominio may be null. Example: [{index:-1,html:"a"},{index:2,html:"b"}] keeps one
     * IncludeRS(2,"b",null). The list is assigned only when at least one entry survives, so
     * otherwise art.lstIncludeRS keeps whatever it held.
     */
    private fun attachIncludeRs(art: Articulo?, jObject: JSONObject?) {
        if(art == null || jObject == null || !jObject.has(INCLUDE_RS)) {
            return
        }
        var lstIncludeRs: MutableList<IncludeRS>? = null

        val jIncludes = jObject.optJSONArray(INCLUDE_RS)
        if(jIncludes != null) {
            val iLen = jIncludes.length()
            for(i in 0 until iLen) {
                val jInclude = jIncludes.optJSONObject(i)
                if(jInclude != null) {
                    val index = jInclude.optInt(INDEX, -1)
                    val html = jInclude.optString(HTML, null)
                    val dominio = jInclude.optString(DOMINIO, null)
                    if(index >= 0 && html != null) {
                        if(lstIncludeRs == null) lstIncludeRs = ArrayList<IncludeRS>()
                        lstIncludeRs.add(IncludeRS(index, html, dominio))
                    }
                }
            }
        }
        if(lstIncludeRs != null && !lstIncludeRs.isEmpty()) {
            art.lstIncludeRS = lstIncludeRs
        }
    }



    /**
     * Without an audio object both fields stay untouched. With one, each missing key becomes an
     * empty string.
     */
    private fun attachAudio(art: Articulo, jObject: JSONObject) {
        val audio = jObject.optJSONObject(AUDIO)
        if(audio != null) {
            art.mp3Url = audio.optString(MP3_URL)
            art.mp3SharePath = audio.optString(SHARE_PATH)
        }
    }

    /**
     * Non-object entries are skipped, and an entry is kept only when Utilities.isNullorEmpty
     * rejects its sharePath. A missing sharePath reads as an empty string. When the array exists
     * but every entry is filtered out, art gets an empty array; without the array the field is not
     * touched.
     */
    private fun attachRelated(art: Articulo, jObject: JSONObject) {
        val relacionadas = jObject.optJSONArray(RELACIONADAS)
        if(relacionadas != null) {
            val lst = ArrayList<ArticuloRel>()
            val iLen = relacionadas.length()
            for(i in 0 until iLen) {
                val jRel = relacionadas.optJSONObject(i)
                if(jRel != null) {
                    val articulo = ArticuloRel()
                    articulo.id= jRel.optInt(ID)
                    articulo.is3idfp = jRel.optString(IS3IDFP)
                    articulo.is3fechapub = jRel.optString(IS3FECHAPUB)
                    articulo.tipowss = jRel.optString(SHARE_PATH)
                    articulo.horaPub  = jRel.optString(HORA_PUB)
                    articulo.urlNota  = jRel.optString(URL_NOTA)
                    articulo.titulo  = jRel.optString(TITULO)
                    articulo.resumen  = jRel.optString(RESUMEN)
                    articulo.categoria  = jRel.optString(CATEGORIA)
                    articulo.imagenURL  = jRel.optString(IMAGEN_URL)
                    // The null fallback lets callers tell a missing count from a count of zero.
                    articulo.totalComentarios  = jRel.optString(TOTAL_COMENTARIOS, null)
                    articulo.it = jRel.optString(IT)

                    if(!Utilities.isNullorEmpty(articulo.tipowss)) lst.add(articulo)
                }
            }
            art.articulosRelacionados = lst.toTypedArray()
        }
    }

    /**
     * When c_principal exists, prime is replaced even if no entry yields a media element, leaving
     * an empty list.
     */
    private fun attachPrime(art : Articulo, jObject: JSONObject) {
        //Articulos Principal
        
        val c_principal = jObject.optJSONArray(C_PRINCIPAL)
        if(c_principal != null) {
            var lstPrime : MutableList<MediaElement> = ArrayList()
            val iLen = c_principal.length()
            for(i in 0 until iLen) {
                val jPrime = c_principal.optJSONObject(i)
                if(jPrime != null) {
                    // A c_principal entry whose tipoContenido is not 2 or 8 gives null and is
                    // skipped.
                    val element = buildMediaElement(jPrime)
                    if(element != null) lstPrime.add(element)
                }
            }
            art.prime = lstPrime
        }
    }
    
    /**
     * art.extras is set only when c_secundario holds an elementos array; a c_secundario without it
     * leaves art.extras untouched. A missing index reads as 0. Each element is built by the full
     * buildArticle dispatch, so extras can be of any article type and can carry their own extras.
     */
    private fun attachExtras(art : Articulo, jObject: JSONObject) {
        //Extras
        var extras : Extras
        val c_secundario = jObject.optJSONObject(C_SECUNDARIO)
        if(c_secundario != null) {
            extras = Extras()
            extras.index = c_secundario.optInt(INDEX)
            extras.titulo = c_secundario.optString(TITULO)
            
            val elementos = c_secundario.optJSONArray(ELEMENTOS)
            if(elementos != null) {
                var listExtras = ArrayList<ArticuloBase>()
                val iLen = elementos.length()
                for(i in 0 until iLen) {
                    val jExtra = elementos.optJSONObject(i)
                    if(jExtra != null) {
                        // buildArticle returns null when the entry lacks tipoContenido, and that
                        // entry is skipped.
                        val articulo = buildArticle(jExtra)
                        if(articulo != null) listExtras.add(articulo)
                    }
                }
                extras.lstExtras = listExtras
                art.extras = extras
            }
        }

    }


    /**
     * Each c_anuncios entry contributes at most one AdConfig, and only the first object in its
     * elementos array is used. The index comes from the outer entry, defaulting to -1; every other
     * setting comes from that first inner object. An entry with no elementos, or whose first
     * element is not an object, is skipped.
     */
    private fun attachAnuncios(art : Articulo, jObject: JSONObject){
        // Ad Configs Principal
        val ads = jObject.optJSONArray(C_ANUNCIOS)
        if(ads != null) {
            var listAd = ArrayList<AdConfig>()
            val iLen = ads.length()
            for(i in 0 until iLen) {
                val jAd = ads.optJSONObject(i)
                if(jAd != null) {
                    val jElementos = jAd.optJSONArray(ELEMENTOS)
                    val jId = jElementos?.optJSONObject(0)
                    if(jId != null){
                        val oad = AdConfig()
                        oad.index = jAd.optInt(INDEX, -1)
                        oad.url = jId.optString(URL)
                        oad.tiempo = jId.optInt(TIEMPO)
                        oad.animacion = jId.optInt(ANIMACION)
                        oad.isCerrable = jId.optBoolean(CERRABLE)
                        oad.caducidad = jId.optInt(TIEMPO_CERRADO)
                        val jNexusIndex = jId.optJSONObject(APPNEXUS)
                        if(jNexusIndex != null) {
                            // The slots are filled in the fixed order compact, regular, big (keys
                            // c, r, b); a missing key leaves an empty string in its slot.
                            val arrIndex = Array<String?>(3,{""})
                            arrIndex[0] = jNexusIndex.optString(COMPACT)
                            arrIndex[1] = jNexusIndex.optString(REGULAR)
                            arrIndex[2] = jNexusIndex.optString(BIG)
                            oad.arrNexusIndex=arrIndex
                        }
                        listAd.add(oad)
                    }
                }
            }
            art.lstAnuncios = listAd
        }
    }

    /**
     * For types 1, 8 and unknown types, jObject here is the element's contenido object, not the
     * element itself. is3idfp and is3fechapub fall back to the article's current values, so a
     * contenido lacking them keeps what was set before. The attach steps each write different
     * fields, so their order does not change the result.
     */
    private fun buildArticle(a: Articulo, jObject: JSONObject) {

        a.feedUrl = jObject.optString(PORTADA_OPINION, null)
        a.set3idfp(jObject.optString(IS3IDFP, a.is3idfp()))
        a.set3fechapub(jObject.optString(IS3FECHAPUB, a.is3fechapub()))
        a.tituloDetalle = jObject.optString(TITULO, null)
        a.autor = jObject.optString(AUTOR, null)
        a.ciudad = jObject.optString(CIUDAD, null)
        a.fechaHora = jObject.optString(FECHA_HORA, null)
        a.setImagenUrlDetalle(jObject.optString(IMAGEN_URL, null))
        a.tipowss = jObject.optString(SHARE_PATH, null)
        a.idProducto = jObject.optInt(ID_PRODUCTO)
        a.tipoElemento = jObject.optInt(TIPO_ELEMENTO)
        a.idPlaza = jObject.optInt(ID_PLAZA)
        a.texto = jObject.optString(TEXTO, null)

        attachIncludeRs(a, jObject)

        attachAudio(a, jObject)

        attachRelated(a, jObject)

        attachPrime(a, jObject)

        //Articulos secundarios
        attachExtras(a, jObject)

        // Ad Configs Principal
        attachAnuncios(a, jObject)

    }

    /**
     * Receives the whole element: video fields come from its contenido object, while grvideo is
     * read at element level. Nothing is set when there is no contenido object. The video rules
     * match buildVideoLight: tipoVideo2 3 with idYoutube overrides the provider id, and any type
     * other than 1 prefers mp4Url.
     */
    private fun buildArticleVideo(a: ArticuloVideo, jObject: JSONObject) {
        val contenido = jObject.optJSONObject(CONTENIDO)
        if(contenido != null) {

            a.set3idfp(contenido.optString(IS3IDFP))
            a.set3fechapub(contenido.optString("is3fechapub"))
            a.videoUrl = contenido.optString(VIDEO_URL)
            a.providerIdVideo = contenido.optString(PROVIDER_ID_VIDEO)
            a.discoverUrl = contenido.optString(DISCOVER_URL)
            a.tipoVideo = contenido.optInt(TIPO_VIDEO_2, -1)
            a.tipowss = contenido.optString(SHARE_PATH)
            //Configuraciones especiales
            if (a.tipoVideo == 3 && contenido.has(IDYOUTUBE)) {
                a.providerIdVideo = contenido.optString(IDYOUTUBE)
            }
            if (a.tipoVideo != 1) {
                a.videoUrl = contenido.optString(MP4_URL, a.videoUrl)
            }

            val grvideo = jObject.optJSONObject(GR_VIDEO)
            if(grvideo!=null){
                val gv = GrVideo()
                // Each missing key falls back to parentGrVideo, or to 0 or null when parse saw no
                // top-level grvideo. Example: a parent idCanal of 4 and an element grvideo without
                // idCanal give 4.
                gv.idCanal = grvideo.optInt(ID_CANAL,parentGrVideo?.idCanal?:0 )
                gv.idPrograma = grvideo.optInt(ID_PROGRAMA,parentGrVideo?.idPrograma?:0 )
                gv.idCategoriaPrograma = grvideo.optInt(ID_CATEGORIA_PROGRAMA,parentGrVideo?.idCategoriaPrograma?:0 )
                gv.feedUrl = grvideo.optString(FEED_URL, parentGrVideo?.feedUrl)
                gv.nombre = grvideo.optString(NOMBRE, parentGrVideo?.nombre)
                a.grVideo = gv
            }
        }
    }

    /**
     * Every object in fotos becomes a Foto, and non-object entries are skipped. Without a fotos
     * array, a.fotos is not touched.
     */
    private fun buildArticleGallery(a : ArticuloGaleria, jObject: JSONObject) {

        val contenido = jObject.optJSONObject(CONTENIDO)
        if(contenido != null) {
            a.set3idfp(contenido.optString(IS3IDFP))
            a.set3fechapub(contenido.optString("is3fechapub"))
            a.tipowss = contenido.optString(SHARE_PATH)

            val arrFotos = contenido.optJSONArray(FOTOS)
            if(arrFotos != null) {
                
                val lst = ArrayList<Foto>()
                val iLen = arrFotos.length()
                for(i in 0 until iLen) {
                    val jFoto = arrFotos.optJSONObject(i)
                    if(jFoto != null) {
                        lst.add(buildFoto(jFoto))
                    }
                }
                a.fotos = lst
            }

        }//Contenido
    }

    /**
     * Reads only element-level keys, yet buildArticle calls it only when the element also has a
     * contenido object. aspectoAlto defaults to 1.0. promo counts only as "1", compared
     * case-insensitively. adType defaults to 0, unlike top-level ad settings in parse, which
     * default to 1.
     */
    private fun buildArticleAd(a : Anuncio, jObject: JSONObject) {
        a.url = jObject.optString(URL)
        a.aspectoAlto = jObject.optDouble(ASPECTO_ALTO, 1.0)
        val promo = jObject.optString(PROMO, "0")
        a.isPromo = "1".equals(promo, ignoreCase = true)

        val jNexusIndex = jObject.optJSONObject(APPNEXUS)
        if (jNexusIndex != null) {
            val arrIndex = Array<String?>(3,{""})
            arrIndex[0] = jNexusIndex.optString(COMPACT)
            arrIndex[1] = jNexusIndex.optString(REGULAR)
            arrIndex[2] = jNexusIndex.optString(BIG)
            a.arrNexusIndex = arrIndex
        }
        a.adType = jObject.optInt(AD_TYPE, 0)
    }

    /**
     * jObject is the contenido object; the click target comes from its sourceURL key.
     */
    private fun buildArticleWeb(a : ArticuloWeb, jObject: JSONObject) {

        a.set3idfp(jObject.optString(IS3IDFP))
        a.set3fechapub(jObject.optString(IS3FECHAPUB))
        a.clickUrl = jObject.optString(SOURCE_URL)


    }

    /**
     * container is the contenido object. Every item field is read as a string, so a numeric
     * posicion or total arrives as its text.
     */
    private fun buildArticleRielTopCinco(a: ArticuloRiel, container: JSONObject) {
        val elementos = container.optJSONArray(ELEMENTOS)
        if(elementos!=null) {
            val lst = ArrayList<TopCincoFT>()
            val iLen: Int =elementos.length()
            for(i in 0 until iLen) {
                val jItem: JSONObject? = elementos.optJSONObject(i)
                if(jItem != null) {
                    val item = TopCincoFT()
                    item.posicion = jItem.optString("posicion")
                    item.titulo = jItem.optString("titulo")
                    item.prevUrl = jItem.optString("prevURL")
                    item.total = jItem.optString("total")
                    lst.add(item)
                }
            }
            a.topCinco = lst
        }
    }

    /**
     * The element-level grvideo is built without parentGrVideo fallbacks. Each child goes back
     * through buildArticle; non-object entries become null there and are dropped together with
     * children lacking tipoContenido. a.childs is replaced whenever the elementos array exists.
     */
    private fun buildArticleRiel(a : ArticuloRiel, jObject: JSONObject) {

        jObject.optJSONObject("grvideo")?.let { a.grVideo = buildGrVideo(it) }
        //Continuar con los hijos
        val contenido = jObject.optJSONObject(CONTENIDO)
        if(contenido != null) {
            val arrElementos: JSONArray? = contenido.optJSONArray(ELEMENTOS)
            if(arrElementos!=null) {
                val lst = ArrayList<ArticuloBase>()
                val iLen = arrElementos.length()
                for(i in 0 until iLen) {
                    val child = buildArticle(arrElementos.optJSONObject(i))
                    if(child != null) lst.add(child)
                }
                a.childs = lst
            }
        }

    }

    /**
     * header.id takes the program id of the element's grvideo, and stays untouched when there is
     * none. headers is read from the element, not from contenido.
     */
    private fun buildHeader(header: ArticuloHeader, jObject: JSONObject) {
        val gv = jObject.optJSONObject(GR_VIDEO)
        if(gv!=null) {
            header.grVideo = buildGrVideo(gv)
            header.id = header.grVideo!!.idPrograma
        }
        val headers = jObject.optJSONObject(HEADERS)
        if(headers!=null) {
            header.headerUrl = headers.optString(HEADER_URL)
            header.logoUrl = headers.optString(LOGO_URL)
            header.setUrlCanonica(headers.optString(URL_CANONICA))
        }
    }



    /**
     * Returns null, after logging, for a null element or one without tipoContenido; callers skip
     * such results. ArticuloBase.createArticle chooses the instance, and the dispatch below
     * switches on articulo.tipo rather than the raw value. Each cast requires createArticle to
     * return the class that matches that tipo, or it throws ClassCastException.
     */
    private fun buildArticle(jObject: JSONObject?) : ArticuloBase?{
        var articulo : ArticuloBase? = null
        if(jObject != null && jObject.has(TIPO_CONTENIDO)) {
            // Opinion pieces are built as type 8 regardless of tipoContenido
            var tipoContenido = jObject.optInt(TIPO_CONTENIDO)
            if(jObject.optInt(ES_OPINION) == 1) tipoContenido = 8
            articulo = ArticuloBase.createArticle(tipoContenido)
            // The hub style is built before the other fields, using the type chosen after the
            // esOpinion override.
            articulo.hubInfo = buildHubInfo(jObject, articulo.tipo)

            articulo.id = jObject.optInt(ID)
            articulo.libre = jObject.optInt(LIBRE)
            // When libreReg is missing, the default is 1 if articulo.isLibre() returns true, else
            // 0.
            articulo.libreReg = jObject.optInt(LIBRE_REG, if(articulo.isLibre()) 1 else 0)
            articulo.imagenUrl = jObject.optString(IMAGEN_URL, null)
            articulo.titulo = jObject.optString(TITULO, null)

            articulo.categoria = jObject.optString(CATEGORIA, null)
            articulo.resumen = jObject.optString(RESUMEN, null)
            articulo.fechaPub = jObject.optString(FECHA_PUB, null)
            articulo.it = jObject.optString(IT, null)
            articulo.tipoFormato = jObject.optString(TIPO_FORMATO, null)
            articulo.setUrlCanonica(jObject.optString(URL_CANONICA, null))
            articulo.setCxSiteIndex(jObject.optInt(CX_SITEINDEX, 0))
            articulo.totalComentarios = jObject.optString(TOTAL_COMENTARIOS, null)

            articulo.totalVideos = jObject.optInt(TOTAL_VIDEOS)
            articulo.totalFotogalerias = jObject.optInt(TOTAL_FOTOGALERIAS)
            articulo.modoFG = jObject.optInt(MODO_FG)

            // Type-specific fields are filled only when the element has a contenido object. This
            // holds even for builders that read only element-level keys, such as the ad builder,
            // whose url stays at its default without contenido.
            if(jObject.has(CONTENIDO)) {
                val contenido = jObject.optJSONObject(CONTENIDO)
                if(contenido!=null) {
                    // Types 1, 7, 8, 11 and unknown types get the contenido object, types 2, 3, 5,
                    // 6 and 9 get the whole element, and type 4 adds nothing.
                    when(articulo.tipo){
                        1 -> buildArticle(articulo as Articulo, contenido)
                        2 -> buildArticleVideo(articulo as ArticuloVideo, jObject)
                        3 -> buildArticleGallery(articulo as ArticuloGaleria, jObject)
                        4 -> {
                        }
                        5 -> buildArticleAd(articulo as Anuncio, jObject)
                        6 -> buildArticleRiel( articulo as ArticuloRiel, jObject)
                        7 -> buildArticleWeb(articulo as ArticuloWeb, contenido)
                        8 -> buildArticle(articulo as Articulo, contenido)
                        9 -> buildHeader(articulo as ArticuloHeader, jObject)
                        11 -> buildArticleRielTopCinco(articulo as ArticuloRiel, contenido)
                        else ->{
                            Log.w(TAG, "Unknow Article type")
                            // For an unknown tipo, fields are still filled when createArticle
                            // returned an Articulo; otherwise only the common fields set above
                            // remain.
                            if(articulo is Articulo){
                                buildArticle(articulo, contenido)
                            }
                        }
                    }
                
                }
            }

        }
        else {
            Log.e(TAG, "Elemento sin tipoContenido definido!")
        }
        
        return articulo
    }


    /**
     * json must not be null, and downloadData must be non-null whenever any section below is
     * present. Sections run in this order so parentGrVideo is in place before elements are built.
     * A JSONException makes the method return false, but whatever was already stored in the fields
     * and the map stays there. Example: "infostats":"x" makes getJSONObject throw and skips every
     * later section.
     */
    override fun parse(json: JSONObject?, downloadData: MutableMap<String, Any?>?): Boolean {
        var g = true
        try {
            if(json!!.has(INFOSTATS)) {
                val infostats = json.getJSONObject(INFOSTATS)
                infostats3.idMod = infostats.optString(IS3IDMOD)
                infostats3.idFp = infostats.optString(IS3IDFP)
                infostats3.fechaPub = infostats.optString(IS3FECHAPUB)
                downloadData!![KEY_INFOSTATS3] = infostats3
            }
            
            //Ad Configs
            if(json.has(ANUNCIOS)) {
                // optJSONArray ignores an anuncios value that is not an array, but getJSONObject
                // throws on any non-object entry, which ends the whole parse with false.
                val jadconfigs = json.optJSONArray(ANUNCIOS)
                if(jadconfigs!=null) {
                    val iLen = jadconfigs.length()
                    for(i in 0 until iLen) {
                        val jadconfig = jadconfigs.getJSONObject(i)

                        val adconfig = AdConfig()
                        val arrIndex = Array<String?>(3,{""})
                        // Both arrays are attached only when appnexus exists; otherwise the
                        // AdConfig keeps its own defaults for them.
                        val topPadding = IntArray(3)

                        adconfig.posicion = jadconfig.optString(TIPO_ANUNCIO)
                        adconfig.adType = jadconfig.optInt(AD_TYPE, 1)

                        val jNexusIndex = jadconfig.optJSONObject(APPNEXUS)
                        if(jNexusIndex!=null) {
                            arrIndex[0] = jNexusIndex.optString(COMPACT)
                            arrIndex[1] = jNexusIndex.optString(REGULAR)
                            arrIndex[2] = jNexusIndex.optString(BIG)

                            topPadding[0] = jNexusIndex.optInt(TOP_COMPACT, 0)
                            topPadding[1] = jNexusIndex.optInt(TOP_REGULAR, 0)
                            topPadding[2] = jNexusIndex.optInt(TOP_BIG, 0)

                            adconfig.arrNexusIndex = arrIndex
                            adconfig.arrTopPadding = topPadding
                        }

                        adConfigs.add(adconfig)
                    }
                    // The map holds the same list object as adConfigs, so later appends show
                    // through it.
                    downloadData!![KEY_LST_ADCONFIGS] = adConfigs
                }
            }

            //Info Secciones
            if(json.has(GR_VIDEO)) {
                // A fresh object replaces any earlier parent. Missing keys give 0 or an empty
                // string, because these optString calls have no fallback.
                parentGrVideo= GrVideo()
                val parent = json.getJSONObject(GR_VIDEO)
                parentGrVideo?.let {
                    it.idCategoriaPrograma = parent.optInt(ID_CATEGORIA_PROGRAMA)
                    it.idPrograma = parent.optInt(ID_PROGRAMA)
                    it.nombre = parent.optString(NOMBRE)
                    it.idCanal =  parent.optInt(ID_CANAL)
                    it.feedUrl = parent.optString(FEED_URL)
                }

            }

            if(json.has(HEADERS)) {
                val jHeader = json.getJSONObject(HEADERS)
                header.name = jHeader.optString(NOMBRE)
                header.description = jHeader.optString(DESCRIPCION)
                header.bkgUrl  = jHeader.optString(HEADER_URL)
                header.logoUrl  = jHeader.optString(LOGO_URL)
                header.urlCanonica  = jHeader.optString(URL_CANONICA)
                header.style  = jHeader.optString(ESTILO)
                // The map holds the same Header instance that this parser keeps in its field.
                downloadData!![KEY_HEADER] = header
            }

            //Elementos
            if(json.has(ELEMENTOS)) {
                // getJSONObject throws on a non-object entry, which stops the loop and returns
                // false; elements added before it stay in lstArticulos. Entries without
                // tipoContenido come back null and are skipped.
                val jElementos = json.getJSONArray(ELEMENTOS)
                var articulo: ArticuloBase?
                val iLen = jElementos.length()
                for(i in 0 until iLen) {
                    articulo = buildArticle(jElementos.getJSONObject(i))
                    if(articulo != null) lstArticulos.add(articulo)
                }
                downloadData!![KEY_LST_ARTICULOS] = lstArticulos
            }
        }
        catch (e: JSONException) {
            Log.e(TAG, "parse() " + e)
            g = false
        }
        return g
    }

    /**
     * The KEY_ constants are the map keys under which parse stores its results in downloadData.
     */
    companion object {
        const val KEY_INFOSTATS3: String = "infostats3"
        const val KEY_LST_ARTICULOS: String = "lstArticulos"
        const val KEY_HEADER: String = "header"
        const val KEY_LST_ADCONFIGS: String = "lstAdconfigs"

        private const val TAG = "PortadaParser"

        // Tags
        private const val AUDIO = "audio"
        private const val URL = "url"
        private const val MP3_URL = "mp3URL"

        private const val IS3IDMOD = "is3idmod"
        private const val INFOSTATS = "infostats"
        private const val IS3IDFP = "is3idfp"
        private const val IS3FECHAPUB = "is3fechapub"

        private const val CONTENIDO = "contenido"
        private const val ELEMENTOS = "elementos"

        private const val GR_VIDEO = "grvideo"
        private const val ID_CANAL = "idCanal"
        private const val ID_PROGRAMA = "idPrograma"
        private const val ID_CATEGORIA_PROGRAMA = "idCategoriaPrograma"
        private const val FEED_URL = "feedURL"
        private const val NOMBRE = "nombre"

        private const val HEADERS = "headers"
        private const val HEADER_URL = "headerUrl"
        private const val LOGO_URL = "logoUrl"
        private const val DESCRIPCION = "descripcion"
        private const val ESTILO = "estilo"

        private const val LAYOUT = "layout"
        private const val S_BORDERCOLOR = "borderColor"
        private const val S_COLOR = "color"
        private const val S_TEXTCOLOR = "textColor"

        private const val RELACIONADAS = "relacionadas"
        private const val HORA_PUB = "horaPub"
        private const val URL_NOTA = "urlNota"

        private const val C_PRINCIPAL = "c_principal"
        private const val C_SECUNDARIO = "c_secundario"

        private const val C_ANUNCIOS = "c_anuncios"
        private const val TIPO_ANUNCIO = "tipoanuncio"
        private const val TIEMPO = "tiempo"
        private const val ANIMACION = "animacion"
        private const val TIEMPO_CERRADO = "tiempocerrado"
        private const val CERRABLE = "cerrable"
        private const val APPNEXUS = "appnexus"
        private const val ANUNCIOS = "anuncios"

        private const val ALTO_C = "altoc"
        private const val ALTO_R = "altor"
        private const val ALTO_B = "altob"
        /**
         * These three keys fill slots 0, 1 and 2 of every nexus index array, and TOP_COMPACT,
         * TOP_REGULAR and TOP_BIG fill the padding slots in the same order.
         */
        private const val COMPACT = "c"
        private const val REGULAR = "r"
        private const val BIG = "b"

        private const val TOP_COMPACT = "topc"
        private const val TOP_REGULAR = "topr"
        private const val TOP_BIG = "topb"

        private const val AD_TYPE = "adType"
        private const val ASPECTO_ALTO = "aspectoAlto"
        private const val PROMO = "promo"

        private const val CX_SITEINDEX = "siteIndex"

        private const val IT = "it"

        private const val ID_PRODUCTO = "idProducto"
        private const val TIPO_ELEMENTO = "tipoElemento"
        private const val ID_PLAZA = "idPlaza"
        private const val AUTOR = "autor"
        private const val CIUDAD = "ciudad"
        private const val FECHA_HORA = "fechaHora"
        private const val SHARE_PATH = "sharePath"
        
        private const val PORTADA_OPINION = "portadaOpinion"
        private const val EXPANDIBLE = "expandible"
        private const val LIBRE_REG = "libreReg"
        private const val LIBRE = "libre"
        private const val IMAGEN_URL = "imagenURL"
        private const val PIE = "pie"
        private const val TITULO = "titulo"
        private const val CATEGORIA = "categoria"
        private const val FECHA_PUB = "fechaPublicacion"

        private const val INCLUDE_RS = "includeRS"
        private const val HTML = "html"
        private const val DOMINIO = "dominio"

        private const val POS = "pos"
        /**
         * Layout keys read by buildHubInfo into posA through posD.
         */
        private const val A = "A"
        private const val B = "B"
        private const val C = "C"
        private const val D = "D"
        private const val SIZE_A = "sizeA"
        private const val SIZE_B = "sizeB"
        private const val SIZE_C = "sizeC"
        private const val SIZE_D = "sizeD"
        private const val ID = "id"
        private const val TIPO_CONTENIDO = "tipoContenido"
        private const val VIDEO_URL = "videoURL"
        private const val IDYOUTUBE = "idYoutube"
        private const val TIPO_VIDEO = "tipoVideo"
        /**
         * This key, not TIPO_VIDEO, is the one the video builders read for the video type.
         */
        private const val TIPO_VIDEO_2 = "tipoVideo2"
        private const val PROVIDER_ID_VIDEO = "providerIdVideo"
        private const val DISCOVER_URL = "discoverURL"
        private const val MP4_URL = "mp4Url"
        private const val URL_CANONICA = "urlc"

        private const val TIPO_FORMATO = "tipoFormato"
        private const val TOTAL_COMENTARIOS = "totalComentarios"

        private const val TOTAL_VIDEOS = "totalVideos"
        private const val TOTAL_FOTOGALERIAS = "totalFotogalerias"
        private const val MODO_FG = "modoFG"

        private const val TEXTO = "texto"
        private const val RESUMEN = "resumen"
        private const val FOTOS = "fotos"
        private const val MODO = "modo"
        private const val INDEX = "index"

        private const val SOURCE_URL = "sourceURL"

        /**
         * When this key holds 1, buildArticle builds the element as type 8 whatever its
         * tipoContenido says.
         */
        private const val ES_OPINION = "esOpinion"
    }
}
