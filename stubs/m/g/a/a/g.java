// Stands in for the video-site extractor library's MediaFormat (m.g.a.a.g): the formats the site serves.
package m.g.a.a;

/** Container formats of streams; the constant name is what toString() gives. */
public enum g { MPEG_4, M4A, MP3 }
