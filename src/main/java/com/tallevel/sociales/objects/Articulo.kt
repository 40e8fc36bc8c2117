package com.tallevel.sociales.objects

import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.media.Video
import com.tallevel.sociales.R

import java.io.Serializable

/**
 * Plain article, type code 1; the fields are private and reached through the ArticuloBase
 * overrides and the accessors below.
 */
class Articulo() : ArticuloBase(), Serializable {
    /**
     * Starts as an empty array, never null, so callers can iterate without a null check.
     */
    private var articulosRelacionados = arrayOf<ArticuloRel>()

    private var titulo: String? = null
    private var resumen: String? = null
    private var texto: String? = null
    private var imagenUrl: String? = null
    private var categoria: String? = null
    private var urlCanonica: String? = null
    private var fechaPub: String? = null
    private var is3idfp: String? = null
    private var is3fechapub: String? = null
    private var tipoFormato: String? = null
    private var tipowss: String? = null
    private var totalComentarios: String? = null
    private var totalFotogalerias = 0
    private var totalVideos = 0
    private var tipoElemento = 0
    private var autor: String? = null
    private var tituloDetalle: String? = null
    private var fechaHora: String? = null
    private var mp3Url: String? = null
    private var feedUrl: String? = null
    /**
     * Zero until set; no plaza is assumed.
     */
    private var idPlaza = 0
    private var mp3SharePath: String? = null
    private var ciudad: String? = null
    private var lstAnuncios: List<AdConfig?>? = null
    private var lstIncludeRS: List<IncludeRS>? = null
    private var video: Video? = null
    private var contenidoEspecial: ArticuloBase? = null
    private var prime: List<MediaElement>? = null
    private var extras: Extras? = null

    /**
     * Type code 1 marks a standard article; the base class reads tipo to tell entries apart.
     */
    init {
        tipo = 1
    }

    override fun getTitulo(): String? {
        return titulo
    }

    override fun setTitulo(titulo: String?) {
        this.titulo = titulo
    }

    fun getTituloDetalle(): String? {
        return tituloDetalle
    }

    fun setTituloDetalle(tituloDetalle: String?) {
        this.tituloDetalle = tituloDetalle
    }

    override fun getImagenUrl(): String? {
        return imagenUrl
    }

    override fun setImagenUrl(imagenUrl: String?) {
        this.imagenUrl = imagenUrl
    }

    override fun getResumen(): String? {
        return resumen
    }

    override fun setResumen(resumen: String?) {
        this.resumen = resumen
    }

    override fun getCategoria(): String? {
        return categoria
    }

    override fun setCategoria(categoria: String?) {
        this.categoria = categoria
    }

    override fun is3idfp(): String? {
        return is3idfp
    }

    override fun set3idfp(is3idfp: String?) {
        this.is3idfp = is3idfp
    }

    override fun is3fechapub(): String? {
        return is3fechapub
    }

    override fun set3fechapub(is3fechapub: String?) {
        this.is3fechapub = is3fechapub
    }

    override fun getUrlCanonica(): String? {
        return urlCanonica
    }

    override fun setUrlCanonica(urlCanonica: String?) {
        this.urlCanonica = urlCanonica
    }

    /**
     * Never returns null: a missing value comes back as an empty string, unlike most getters here.
     */
    override fun getFechaHora(): String {
        return if (fechaHora == null) "" else fechaHora!!
    }

    override fun setFechaHora(fechaHora: String?) {
        this.fechaHora = fechaHora
    }

    override fun getFechaPub(): String? {
        return fechaPub
    }

    override fun setFechaPub(fechaPub: String?) {
        this.fechaPub = fechaPub
    }

    override fun getTipoFormato(): String? {
        return tipoFormato
    }

    override fun setTipoFormato(tipoFormato: String?) {
        this.tipoFormato = tipoFormato
    }

    override fun getTipowss(): String? {
        return tipowss
    }

    override fun setTipowss(tipowss: String?) {
        this.tipowss = tipowss
    }

    override fun getTotalComentarios(): String? {
        return totalComentarios
    }

    override fun setTotalComentarios(totalComentarios: String?) {
        this.totalComentarios = totalComentarios
    }

    override fun getTotalFotogalerias(): Int {
        return totalFotogalerias
    }

    override fun setTotalFotogalerias(totalFotogalerias: Int) {
        this.totalFotogalerias = totalFotogalerias
    }

    override fun getTotalVideos(): Int {
        return totalVideos
    }

    override fun setTotalVideos(totalVideos: Int) {
        this.totalVideos = totalVideos
    }

    fun getIdPlaza(): Int {
        return idPlaza
    }

    fun setIdPlaza(idPlaza: Int) {
        this.idPlaza = idPlaza
    }

    fun getTipoElemento(): Int {
        return tipoElemento
    }

    fun setTipoElemento(tipoElemento: Int) {
        this.tipoElemento = tipoElemento
    }

    override fun setAutor(autor: String?) {
        this.autor = autor
    }

    /**
     * Like getFechaHora, a missing author gives an empty string instead of null.
     */
    override fun getAutor(): String {
        return if (autor == null) "" else autor!!
    }

    fun getCiudad(): String? {
        return ciudad
    }

    fun setCiudad(ciudad: String?) {
        this.ciudad = ciudad
    }

    fun getTexto(): String? {
        return texto
    }

    fun setTexto(texto: String?) {
        this.texto = texto
    }

    fun getMp3Url(): String? {
        return mp3Url
    }

    fun setMp3Url(mp3Url: String?) {
        this.mp3Url = mp3Url
    }

    fun getMp3SharePath(): String? {
        return mp3SharePath
    }

    fun setMp3SharePath(mp3SharePath: String?) {
        this.mp3SharePath = mp3SharePath
    }

    fun getFeedUrl(): String? {
        return feedUrl
    }

    fun setFeedUrl(feedUrl: String?) {
        this.feedUrl = feedUrl
    }

    fun getArticulosRelacionados(): Array<ArticuloRel> {
        return articulosRelacionados
    }

    fun setArticulosRelacionados(articulosRelacionados: Array<ArticuloRel>) {
        this.articulosRelacionados = articulosRelacionados
    }

    fun getPrime(): List<MediaElement>? {
        return prime
    }

    fun setLstIncludeRS(lstIncludeRS: List<IncludeRS>?) {
        this.lstIncludeRS = lstIncludeRS
    }

    fun getLstIncludeRS(): List<IncludeRS>? {
        return lstIncludeRS
    }

    fun setPrime(prime: List<MediaElement>?) {
        this.prime = prime
    }

    fun setLstAnuncios(lstAnuncios: List<AdConfig?>?) {
        this.lstAnuncios = lstAnuncios
    }

    fun getLstAnuncios(): List<AdConfig?>? {
        return lstAnuncios
    }

    fun getVideo(): Video? {
        return video
    }

    fun setVideo(video: Video?) {
        this.video = video
    }

    /**
     * Articles always allow comments and saving to favorites.
     */
    override fun canComment(): Boolean {
        return true
    }

    override fun saveToFav(): Boolean {
        return true
    }

    /**
     * Opens in the fragment_detail layout, unlike ads and ArticuloAir, which return -1.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_detail
    }

    fun getContenidoEspecial(): ArticuloBase? {
        return contenidoEspecial
    }

    fun setContenidoEspecial(contenidoEspecial: ArticuloBase?) {
        this.contenidoEspecial = contenidoEspecial
    }

    override fun getExtras(): Extras? {
        return extras
    }

    override fun setExtras(extras: Extras?) {
        this.extras = extras
    }
}
