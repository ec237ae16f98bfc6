/*
 * Plain event objects passed over EventBus between the player's views, menus and screens. Each one
 * holds only the values its subscriber needs, and the classes without fields carry nothing: their
 * type alone is the message.
 */
package com.galvivo.event

import com.galvivo.net.data.DramaVideosBean

class CommentDetailEvent(@JvmField val show: Boolean, @JvmField val data: Any?)
class CreateDownloadTaskEvent
class DramaDownloadEvent
class EditEvent
class MovieDetailEvent(@JvmField val show: Boolean)
/** type 3: the drama is unlocked. */
class MovieFreeEvent(@JvmField val type: Int)
class PlayerEpisodeSelectedEvent(@JvmField val video: DramaVideosBean)
class PlayerSpeedSelectedEvent(@JvmField val speed: Float)
class ShowDanmuInputViewEvent
class ShowImagePreviewsEvent(@JvmField val images: String?)
/** type 0 the episode menu, 1 the source menu, 2 the speed menu. */
class ShowPlayerMenuEvent(@JvmField val type: Int)
class VideoSourceChangedEvent(@JvmField val video: DramaVideosBean?)
