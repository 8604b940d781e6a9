// Stands in for the native SIP engine (libsoftphone): the meetings backend that its Chime meeting
// handler talks to (accounts, rooms, joining, moderators, PSTN PINs, chat, recordings, history).
// A test or a run plays the other users of the backend through the "remote side" calls at the end.
package cz.dorvezo.libsoftphone;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo;
import com.amazonaws.services.chime.sdk.meetings.internal.MediaService;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.chime.data.ChimeAccount;
import cz.dorvezo.softphone.chime.data.ChimeAttendeeInfo;
import cz.dorvezo.softphone.chime.data.ChimeChatMessage;
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo;
import cz.dorvezo.softphone.chime.data.ChimeMediaPlacementInfo;
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt;
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee;
import cz.dorvezo.softphone.chime.data.ChimeMeetingModerator;
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom;
import cz.dorvezo.softphone.chime.data.ChimePstnPhoneNumberInfo;
import cz.dorvezo.softphone.chime.data.ChimeRecording;
import cz.dorvezo.softphone.chime.data.FailureReason;
import cz.dorvezo.softphone.chime.data.FieldChange;
import cz.dorvezo.softphone.chime.data.PageInfo;
import cz.dorvezo.softphone.chime.data.PasswordRequiredType;
import cz.dorvezo.softphone.chime.data.RecordingState;
import cz.dorvezo.softphone.chime.data.RecordingStatus;
import cz.dorvezo.softphone.chime.data.StatusInfo;
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback;
import cz.dorvezo.softphone.chime.role.UserRole;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The conferencing backend: in memory, answering on the main thread as if over the network. The
 * user is the engine's default account (its {@code username} is the cloud user name).
 */
public final class MeetingsBackend {
	private static final int PAGE_SIZE = 20;
	private static final long RECORDING_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000;
	private static final String TOPIC_PREFIX = "meeting-topic-";

	private static final class User {
		final String id;
		final String cloudUsername;
		String displayName = "";
		boolean joinAsMuted;
		long version = 1;
		long personalMeetingId;
		final List<ChimeMeetingAttempt> history = new ArrayList<>();
		final List<ChimeRecording> recordings = new ArrayList<>();

		User(String id, String cloudUsername) {
			this.id = id;
			this.cloudUsername = cloudUsername;
		}

		ChimeAccount account() {
			return new ChimeAccount(id, version, displayName, cloudUsername, joinAsMuted, personalMeetingId);
		}
	}

	private static final class Room {
		final long id;
		final String ownerId;
		final boolean personal;
		String name = "";
		String region;
		long version = 1;
		boolean lockedMeetingSession;
		boolean lockedScreenSharing;
		final List<String> moderators = new ArrayList<>();
		String password = "";
		PasswordRequiredType passwordRequired = PasswordRequiredType.NotRequired;
		long pstnPin;
		String pstnPassword = "";
		final List<String> authorized = new ArrayList<>();
		long validUntil;
		final List<ChimeChatMessage> messages = new ArrayList<>();
		// the meeting running in the room
		String chimeMeetingId;
		final Map<String, ChimeMeetingAttendee> attendees = new LinkedHashMap<>();
		RecordingStatus recordingStatus = RecordingStatus.NotRecording;
		String recordingBy = "";
		String recorderAttendeeId;
		Timestamp recordingStart;

		Room(long id, String ownerId, boolean personal, String region) {
			this.id = id;
			this.ownerId = ownerId;
			this.personal = personal;
			this.region = region;
		}
	}

	private static final Map<String, User> sUsers = new LinkedHashMap<>();
	private static final Map<Long, Room> sRooms = new LinkedHashMap<>();
	private static final Set<Integer> sCancelled = new HashSet<>();
	private static final Map<String, byte[]> sRecordingFiles = new LinkedHashMap<>();
	private static final Random sRandom = new Random();
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static int sNextRequest = 1;

	private MeetingsBackend() {
	}

	/** Forgets every user, room and recording. */
	public static synchronized void clear() {
		sUsers.clear();
		sRooms.clear();
		sCancelled.clear();
		sRecordingFiles.clear();
	}

	// region the app's requests

	public static void getAccount(MeetingHandlerCallback callback) {
		final User user = currentUser();
		answer(() -> {
			if (user == null)
				callback.onGetAccount(emptyAccount(), notSignedIn());
			else
				callback.onGetAccount(user.account(), ok());
		});
	}

	public static void updateAccount(String accountId, FieldChange[] changes, long version, MeetingHandlerCallback callback) {
		final User user = currentUser();
		StatusInfo info = checkUser(user, accountId);
		if (info == null && user.version != version)
			info = new StatusInfo(false, "The account was changed meanwhile", FailureReason.VersionConflict);
		if (info == null) {
			for (FieldChange change : changes) {
				switch (change.getName()) {
					case "displayName":
						user.displayName = change.getValue().asString();
						break;
					case "joinAsMuted":
						user.joinAsMuted = change.getValue().asBool();
						break;
					default:
						info = new StatusInfo(false, "Unknown account field " + change.getName(), FailureReason.None);
				}
			}
			user.version++;
		}
		final StatusInfo result = info != null ? info : ok();
		answer(() -> callback.onUpdateAccount(user != null ? user.account() : emptyAccount(), result));
	}

	public static void createMeeting(ChimeMeetingRoom request, MeetingHandlerCallback callback) {
		final User user = currentUser();
		if (user == null) {
			answer(() -> callback.onCreateMeeting(new ChimeMeetingRoom(), notSignedIn()));
			return;
		}
		final Room room = newRoom(user.id, false, request.getMediaRegion());
		answer(() -> callback.onCreateMeeting(toRoom(room, user), ok()));
	}

	public static void getMeeting(long meetingId, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		final StatusInfo info = user == null ? notSignedIn() : room == null ? notFound(meetingId) : ok();
		answer(() -> callback.onGetMeeting(info.getSuccess() ? toRoom(room, user) : new ChimeMeetingRoom(), info));
	}

	/** Page {@code page} (from 0) of the rooms the user owns or moderates, the personal one among them. */
	public static void getMeetings(long page, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final List<ChimeMeetingRoom> rooms = new ArrayList<>();
		if (user != null)
			for (Room room : sRooms.values())
				if (room.ownerId.equals(user.id) || room.moderators.contains(user.id))
					rooms.add(toRoom(room, user));
		final PageInfo pageInfo = pageInfo(page, rooms.size());
		final ChimeMeetingRoom[] result = page(rooms, page).toArray(new ChimeMeetingRoom[0]);
		answer(() -> callback.onGetMeetings(result, pageInfo, user == null ? notSignedIn() : ok()));
	}

	public static void updateMeeting(long meetingId, FieldChange[] changes, long version, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		StatusInfo info = checkManager(user, room, meetingId);
		if (info == null && room.version != version)
			info = new StatusInfo(false, "The meeting was changed meanwhile", FailureReason.VersionConflict);
		if (info == null) {
			for (FieldChange change : changes)
				if (!applyRoomChange(room, change))
					info = new StatusInfo(false, "Unknown meeting field " + change.getName(), FailureReason.None);
			room.version++;
		}
		answer(roomAnswer(room, user, info, callback::onUpdateMeeting));
	}

	public static void deleteMeeting(long meetingId, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		StatusInfo info = checkManager(user, room, meetingId);
		if (info == null && (room.personal || !room.ownerId.equals(user.id)))
			info = new StatusInfo(false, "Only the owner can delete a meeting room, and not the personal one", FailureReason.None);
		if (info == null) {
			end(room);
			sRooms.remove(meetingId);
		}
		final StatusInfo result = info != null ? info : ok();
		answer(() -> callback.onDeleteMeeting(result));
	}

	public static void assignModerator(long meetingId, String cloudUsername, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		StatusInfo info = checkManager(user, room, meetingId);
		User moderator = null;
		for (User candidate : sUsers.values())
			if (candidate.cloudUsername.equals(cloudUsername))
				moderator = candidate;
		if (info == null && moderator == null)
			info = new StatusInfo(false, "No user " + cloudUsername, FailureReason.None);
		if (info == null && !room.moderators.contains(moderator.id)) {
			room.moderators.add(moderator.id);
			room.version++;
		}
		answer(roomAnswer(room, user, info, callback::onAssignModerator));
	}

	public static void assignPstnPin(long meetingId, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		final StatusInfo info = checkManager(user, room, meetingId);
		if (info == null) {
			room.pstnPin = 100000 + sRandom.nextInt(900000);
			room.version++;
		}
		answer(roomAnswer(room, user, info, callback::onAssignPstnPin));
	}

	public static void deletePstnPin(long meetingId, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		final StatusInfo info = checkManager(user, room, meetingId);
		if (info == null) {
			room.pstnPin = 0;
			room.version++;
		}
		answer(roomAnswer(room, user, info, callback::onDeletePstnPin));
	}

	/**
	 * Joins the user to the meeting in the room: starts it when it is not running.
	 *
	 * @return the request's id, for {@link #cancel}
	 */
	public static int joinMeeting(long meetingId, String password, MeetingHandlerCallback callback) {
		final int request = sNextRequest++;
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		StatusInfo info = user == null ? notSignedIn() : room == null ? notFound(meetingId) : null;
		UserRole role = null;
		if (info == null) {
			role = roleOf(room, user);
			final boolean manager = role == UserRole.OWNER || role == UserRole.MODERATOR;
			final boolean passwordNeeded = room.passwordRequired == PasswordRequiredType.Required && role == UserRole.GUEST;
			if (passwordNeeded && !room.password.equals(password))
				info = new StatusInfo(false, password.isEmpty() ? "" : "Wrong password", FailureReason.PasswordRequired);
			else if (room.lockedMeetingSession && room.chimeMeetingId != null && !manager)
				info = new StatusInfo(false, "", FailureReason.MeetingSessionLocked);
			else if (!manager && !hasManagerIn(room))
				info = new StatusInfo(false, "", FailureReason.ModeratorPresenceRequired);
		}
		if (info != null) {
			final StatusInfo failure = info;
			answer(request, () -> callback.onJoinMeeting(emptyJoinInfo(), new ChimeMeetingRoom(), new ChimeMeetingAttendee[0], failure));
			return request;
		}
		if (room.chimeMeetingId == null)
			room.chimeMeetingId = UUID.randomUUID().toString();
		final ChimeMeetingAttendee self = addAttendee(room, user.id, role, user.displayName);
		user.history.add(0, new ChimeMeetingAttempt(room.name, room.id, Timestamp.now()));
		final ChimeJoinMeetingInfo joinInfo = new ChimeJoinMeetingInfo(room.chimeMeetingId, room.id, room.region,
				mediaPlacement(room), new ChimeAttendeeInfo(self.getAttendeeId(), self.getExternalUserId(),
				UUID.randomUUID().toString()));
		final ChimeMeetingRoom meetingRoom = toRoom(room, user);
		final ChimeMeetingAttendee[] attendees = room.attendees.values().toArray(new ChimeMeetingAttendee[0]);
		answer(request, () -> callback.onJoinMeeting(joinInfo, meetingRoom, attendees, ok()));
		return request;
	}

	/** Drops the answer of a request not answered yet. */
	public static void cancel(int request) {
		sCancelled.add(request);
	}

	public static void getAttendees(long meetingId, MeetingHandlerCallback callback) {
		final Room room = sRooms.get(meetingId);
		final ChimeMeetingAttendee[] attendees = room == null ? new ChimeMeetingAttendee[0]
				: room.attendees.values().toArray(new ChimeMeetingAttendee[0]);
		answer(() -> callback.onGetAttendees(attendees, room == null ? notFound(meetingId) : ok()));
	}

	public static void terminateMeeting(long meetingId, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		final StatusInfo info = checkManager(user, room, meetingId);
		if (info == null)
			end(room);
		final StatusInfo result = info != null ? info : ok();
		answer(() -> callback.onTerminateMeeting(result));
	}

	public static void kickAttendee(String attendeeId, long meetingId, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		StatusInfo info = checkManager(user, room, meetingId);
		if (info == null && room.chimeMeetingId == null)
			info = new StatusInfo(false, "The meeting is not running", FailureReason.None);
		if (info == null)
			MediaService.leave(room.chimeMeetingId, attendeeId, false);
		final StatusInfo result = info != null ? info : ok();
		answer(() -> callback.onKickAttendee(result));
	}

	/** Page {@code pageStart} (empty: the newest) of the meeting's chat, or the messages since {@code notBefore}. */
	public static void getMessages(long meetingId, String pageStart, String notBefore, MeetingHandlerCallback callback) {
		final Room room = sRooms.get(meetingId);
		if (room == null) {
			answer(() -> callback.onGetMessages(new ChimeChatMessage[0], "", notFound(meetingId)));
			return;
		}
		final List<ChimeChatMessage> messages = new ArrayList<>();
		String nextPage = "";
		if (!notBefore.isEmpty()) {
			final long since = parseServerDate(notBefore);
			for (ChimeChatMessage message : room.messages)
				if (message.getCreatedAt().toMilliseconds() >= since)
					messages.add(message);
		} else {
			// pages go back in time from the newest message
			final int end = pageStart.isEmpty() ? room.messages.size() : Integer.parseInt(pageStart);
			final int start = Math.max(0, end - PAGE_SIZE);
			messages.addAll(room.messages.subList(start, end));
			if (start > 0)
				nextPage = String.valueOf(start);
		}
		final String next = nextPage;
		final ChimeChatMessage[] result = messages.toArray(new ChimeChatMessage[0]);
		answer(() -> callback.onGetMessages(result, next, ok()));
	}

	public static void saveMessage(long meetingId, String content, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		final StatusInfo info = user == null ? notSignedIn() : room == null ? notFound(meetingId) : ok();
		String id = "";
		if (info.getSuccess())
			id = storeMessage(room, user.id, user.displayName, content).getId();
		final String messageId = id;
		answer(() -> callback.onMessageSaveResult(messageId, info));
	}

	public static void startRecording(long meetingId, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		StatusInfo info = user == null ? notSignedIn() : room == null ? notFound(meetingId) : null;
		if (info == null && room.chimeMeetingId == null)
			info = new StatusInfo(false, "The meeting is not running", FailureReason.None);
		if (info == null && room.recordingStatus != RecordingStatus.NotRecording)
			info = new StatusInfo(false, "The meeting is being recorded already", FailureReason.None);
		if (info == null) {
			room.recordingStatus = RecordingStatus.Running;
			room.recordingBy = user.id;
			room.recordingStart = Timestamp.now();
			final ChimeMeetingAttendee recorder = addAttendee(room, "recorder", UserRole.RECORDER, "");
			room.recorderAttendeeId = recorder.getAttendeeId();
			MediaService.join(room.chimeMeetingId, new AttendeeInfo(recorder.getAttendeeId(), recorder.getExternalUserId()));
		}
		final StatusInfo result = info != null ? info : ok();
		final RecordingStatus status = room != null ? room.recordingStatus : RecordingStatus.NotRecording;
		final String by = room != null ? room.recordingBy : "";
		answer(() -> callback.onStartRecording(result, status, by));
	}

	public static void stopRecording(long meetingId, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final Room room = sRooms.get(meetingId);
		StatusInfo info = user == null ? notSignedIn() : room == null ? notFound(meetingId) : null;
		if (info == null && room.recordingStatus == RecordingStatus.NotRecording)
			info = new StatusInfo(false, "The meeting is not being recorded", FailureReason.None);
		if (info == null)
			finishRecording(room);
		final StatusInfo result = info != null ? info : ok();
		answer(() -> callback.onStopRecording(result));
	}

	public static void getRecordingStatus(long meetingId, MeetingHandlerCallback callback) {
		final Room room = sRooms.get(meetingId);
		final RecordingStatus status = room != null ? room.recordingStatus : RecordingStatus.NotRecording;
		final String by = room != null ? room.recordingBy : "";
		answer(() -> callback.onGetRecordingStatus(room == null ? notFound(meetingId) : ok(), status, by));
	}

	/** Page {@code page} of the user's recordings, newest first. */
	public static void getRecordings(long page, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final List<ChimeRecording> recordings = user == null ? new ArrayList<>() : user.recordings;
		final PageInfo pageInfo = pageInfo(page, recordings.size());
		final ChimeRecording[] result = page(recordings, page).toArray(new ChimeRecording[0]);
		answer(() -> callback.onGetRecordings(result, pageInfo, user == null ? notSignedIn() : ok()));
	}

	/** Downloads a recording into {@code file}, telling the progress. */
	public static void downloadRecording(String url, File file, MeetingHandlerCallback callback) {
		final byte[] data = sRecordingFiles.get(url);
		if (data == null) {
			answer(() -> callback.onDownloadComplete(new StatusInfo(false, "No recording at " + url, FailureReason.None)));
			return;
		}
		answer(() -> {
			try (FileOutputStream out = new FileOutputStream(file)) {
				final int chunk = Math.max(1, data.length / 4);
				for (int done = 0; done < data.length; done += chunk) {
					final int length = Math.min(chunk, data.length - done);
					out.write(data, done, length);
					callback.onDownloadProgress(done + length, data.length);
				}
			} catch (IOException e) {
				callback.onDownloadComplete(new StatusInfo(false, e.getMessage() != null ? e.getMessage() : "", FailureReason.None));
				return;
			}
			callback.onDownloadComplete(ok());
		});
	}

	/** Page {@code page} of the meetings the user joined, newest first. */
	public static void getHistory(long page, MeetingHandlerCallback callback) {
		final User user = currentUser();
		final List<ChimeMeetingAttempt> attempts = user == null ? new ArrayList<>() : user.history;
		final PageInfo pageInfo = pageInfo(page, attempts.size());
		final ChimeMeetingAttempt[] result = page(attempts, page).toArray(new ChimeMeetingAttempt[0]);
		answer(() -> callback.onGetJoinAttempts(result, pageInfo, user == null ? notSignedIn() : ok()));
	}

	// endregion

	// region the remote side

	/**
	 * Another user of the backend, who can be made moderator by cloud user name.
	 *
	 * @return the user's id
	 */
	public static String addUser(String cloudUsername, String displayName) {
		final User user = new User(UUID.randomUUID().toString().replace("-", ""), cloudUsername);
		user.displayName = displayName;
		sUsers.put(user.id, user);
		return user.id;
	}

	/**
	 * A room of the user {@code userId} (see {@link #addUser}) that guests join with {@code password}.
	 *
	 * @return the room's id
	 */
	public static long room(String userId, String password) {
		final Room room = newRoom(userId, false, "us-east-1");
		room.password = password;
		room.passwordRequired = PasswordRequiredType.Required;
		return room.id;
	}

	/**
	 * The user {@code userId} (see {@link #addUser}) joins the meeting in room {@code meetingId},
	 * starting it when it is not running.
	 *
	 * @return the attendee id
	 */
	public static String join(long meetingId, String userId) {
		final Room room = sRooms.get(meetingId);
		final User user = sUsers.get(userId);
		if (room == null || user == null)
			throw new IllegalArgumentException("No room " + meetingId + " or user " + userId);
		if (room.chimeMeetingId == null)
			room.chimeMeetingId = UUID.randomUUID().toString();
		final ChimeMeetingAttendee attendee = addAttendee(room, user.id, roleOf(room, user), user.displayName);
		MediaService.join(room.chimeMeetingId, new AttendeeInfo(attendee.getAttendeeId(), attendee.getExternalUserId()));
		return attendee.getAttendeeId();
	}

	/** The attendee leaves the meeting in room {@code meetingId}. */
	public static void leave(long meetingId, String attendeeId) {
		final Room room = sRooms.get(meetingId);
		if (room != null && room.chimeMeetingId != null)
			MediaService.leave(room.chimeMeetingId, attendeeId, false);
	}

	/** The attendee writes into the meeting's chat: the backend keeps it, the attendees get it. */
	public static void chat(long meetingId, String attendeeId, String content) {
		final Room room = sRooms.get(meetingId);
		final ChimeMeetingAttendee attendee = room != null ? room.attendees.get(attendeeId) : null;
		if (attendee == null)
			throw new IllegalStateException("No attendee " + attendeeId + " in room " + meetingId);
		final String userId = attendee.getExternalUserId().substring(0, attendee.getExternalUserId().indexOf('-'));
		final ChimeChatMessage message = storeMessage(room, userId, attendee.getDisplayName(), content);
		final Json.Dict body = new Json.Dict();
		body.put("chatMessageId", message.getId());
		body.put("displayName", message.getDisplayName());
		body.put("content", content);
		body.put("createdAt", serverDate(message.getCreatedAt().toMilliseconds()));
		final Json.Dict dataMessage = new Json.Dict();
		dataMessage.put("messageType", "NEW_CHAT_MESSAGE");
		dataMessage.put("senderAccountId", userId);
		dataMessage.put("receivers", new Json.Array());
		dataMessage.put("body", body);
		MediaService.sendDataMessage(room.chimeMeetingId, TOPIC_PREFIX + room.id, attendeeId,
				new Json(dataMessage).toString(false).getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** The chat of the meeting in room {@code meetingId}, oldest first. */
	public static List<ChimeChatMessage> messages(long meetingId) {
		final Room room = sRooms.get(meetingId);
		return room == null ? new ArrayList<>() : new ArrayList<>(room.messages);
	}

	/** The recordings of the user {@code userId}, newest first. */
	public static List<ChimeRecording> recordings(String userId) {
		final User user = sUsers.get(userId);
		return user == null ? new ArrayList<>() : new ArrayList<>(user.recordings);
	}

	// endregion

	// region rules

	private static User currentUser() {
		final AccountXml account = Instance.Registration.getDefaultAccount();
		if (account == null)
			return null;
		final String username = account.getString("username");
		if (username == null || username.isEmpty())
			return null;
		final String id = Instance.Registration.getDefaultAccountId();
		User user = sUsers.get(id);
		if (user == null) {
			user = new User(id, username);
			sUsers.put(id, user);
			user.personalMeetingId = newRoom(id, true, "").id;
		}
		return user;
	}

	private static Room newRoom(String ownerId, boolean personal, String region) {
		long id;
		do {
			id = 1_000_000_000L + (long) (sRandom.nextDouble() * 9_000_000_000L);
		} while (sRooms.containsKey(id));
		final Room room = new Room(id, ownerId, personal, region);
		sRooms.put(id, room);
		return room;
	}

	private static UserRole roleOf(Room room, User user) {
		if (room.ownerId.equals(user.id))
			return UserRole.OWNER;
		if (room.moderators.contains(user.id))
			return UserRole.MODERATOR;
		if (room.authorized.contains(user.cloudUsername))
			return UserRole.AUTHORIZED_USER;
		return UserRole.GUEST;
	}

	private static boolean hasManagerIn(Room room) {
		if (room.chimeMeetingId == null)
			return false;
		for (AttendeeInfo present : MediaService.attendees(room.chimeMeetingId)) {
			final UserRole role = UserRole.Companion.from(present.getExternalUserId());
			if (role == UserRole.OWNER || role == UserRole.MODERATOR)
				return true;
		}
		return false;
	}

	private static ChimeMeetingAttendee addAttendee(Room room, String userId, UserRole role, String displayName) {
		final ChimeMeetingAttendee attendee = new ChimeMeetingAttendee(UUID.randomUUID().toString(),
				userId + "-" + role.getValue(), displayName);
		room.attendees.put(attendee.getAttendeeId(), attendee);
		return attendee;
	}

	private static ChimeChatMessage storeMessage(Room room, String userId, String displayName, String content) {
		final ChimeChatMessage message = new ChimeChatMessage(UUID.randomUUID().toString(), userId, displayName,
				content, Timestamp.now(), 0);
		room.messages.add(message);
		return message;
	}

	private static void finishRecording(Room room) {
		final Timestamp now = Timestamp.now();
		final String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(room.recordingStart.toDate());
		final String fileName = room.id + "_" + stamp + ".mp4";
		final String url = "https://" + host() + "/recordings/" + fileName;
		// an MP4 file type box: the stand-in records no media
		sRecordingFiles.put(url, new byte[] {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
				'i', 's', 'o', 'm'});
		final User recorder = sUsers.get(room.recordingBy);
		if (recorder != null)
			recorder.recordings.add(0, new ChimeRecording(room.name, room.id, room.recordingStart,
					new Timestamp(now.toMilliseconds() + RECORDING_LIFETIME_MS), url, fileName, RecordingState.Ready));
		if (room.recorderAttendeeId != null && room.chimeMeetingId != null)
			MediaService.leave(room.chimeMeetingId, room.recorderAttendeeId, false);
		room.recordingStatus = RecordingStatus.NotRecording;
		room.recordingBy = "";
		room.recorderAttendeeId = null;
	}

	private static void end(Room room) {
		if (room.chimeMeetingId == null)
			return;
		if (room.recordingStatus != RecordingStatus.NotRecording)
			finishRecording(room);
		MediaService.end(room.chimeMeetingId);
		room.chimeMeetingId = null;
		room.attendees.clear();
	}

	private static boolean applyRoomChange(Room room, FieldChange change) {
		final Json value = change.getValue();
		switch (change.getName()) {
			case "name":
				room.name = value.asString();
				return true;
			case "mediaRegion":
				room.region = value.asString();
				return true;
			case "password":
				room.password = value.asString();
				return true;
			case "passwordRequired":
				room.passwordRequired = PasswordRequiredType.valueOf(value.asString());
				return true;
			case "lockedMeetingSession":
				room.lockedMeetingSession = value.asBool();
				return true;
			case "lockedScreenSharingSession":
				room.lockedScreenSharing = value.asBool();
				return true;
			case "validUntil":
				room.validUntil = (long) value.asDouble();
				return true;
			case "moderators":
				room.moderators.clear();
				for (Json id : value.asArray())
					room.moderators.add(id.asString());
				return true;
			case "authorizedParticipants":
				room.authorized.clear();
				for (Json name : value.asArray())
					room.authorized.add(name.asString());
				return true;
			default:
				return false;
		}
	}

	private static StatusInfo checkUser(User user, String accountId) {
		if (user == null)
			return notSignedIn();
		if (!user.id.equals(accountId))
			return new StatusInfo(false, "Not your account", FailureReason.None);
		return null;
	}

	private static StatusInfo checkManager(User user, Room room, long meetingId) {
		if (user == null)
			return notSignedIn();
		if (room == null)
			return notFound(meetingId);
		final UserRole role = roleOf(room, user);
		if (role != UserRole.OWNER && role != UserRole.MODERATOR)
			return new StatusInfo(false, "Only the owner and moderators may do this", FailureReason.None);
		return null;
	}

	// endregion

	// region helpers

	private static ChimeMeetingRoom toRoom(Room room, User user) {
		final List<ChimeMeetingModerator> moderators = new ArrayList<>();
		for (String id : room.moderators) {
			final User moderator = sUsers.get(id);
			if (moderator != null)
				moderators.add(new ChimeMeetingModerator(moderator.id, moderator.displayName, moderator.cloudUsername));
		}
		final ChimePstnPhoneNumberInfo[] numbers = room.pstnPin > 0
				? new ChimePstnPhoneNumberInfo[] {new ChimePstnPhoneNumberInfo("+1 206 555 0100", room.region)}
				: new ChimePstnPhoneNumberInfo[0];
		return new ChimeMeetingRoom(room.id, room.name, room.personal, roleOf(room, user), room.lockedMeetingSession,
				room.lockedScreenSharing, room.version, room.region, moderators, room.password, room.passwordRequired,
				room.pstnPin, room.pstnPassword, numbers, new ArrayList<>(room.authorized), room.validUntil);
	}

	private static ChimeMediaPlacementInfo mediaPlacement(Room room) {
		final String base = "https://" + host() + "/media/" + room.chimeMeetingId;
		return new ChimeMediaPlacementInfo(base + "/audio", base + "/audio-fallback", base + "/screen-data",
				base + "/screen-sharing", base + "/screen-viewing", base + "/signaling", base + "/turn");
	}

	private static String host() {
		return cz.dorvezo.softphone.content.SoftphoneGuiContext.instance().conferencingManagementHost.get();
	}

	private interface RoomAnswer {
		void answer(ChimeMeetingRoom room, StatusInfo info);
	}

	private static Runnable roomAnswer(Room room, User user, StatusInfo failure, RoomAnswer answer) {
		final ChimeMeetingRoom result = failure == null ? toRoom(room, user) : new ChimeMeetingRoom();
		final StatusInfo info = failure != null ? failure : ok();
		return () -> answer.answer(result, info);
	}

	private static <T> List<T> page(List<T> items, long page) {
		final int start = (int) Math.min(items.size(), page * PAGE_SIZE);
		return new ArrayList<>(items.subList(start, Math.min(items.size(), start + PAGE_SIZE)));
	}

	private static PageInfo pageInfo(long page, int count) {
		return new PageInfo(page, Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE));
	}

	private static String serverDate(long milliseconds) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(milliseconds));
	}

	private static long parseServerDate(String date) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(date).getTime();
		} catch (java.text.ParseException e) {
			return 0;
		}
	}

	private static StatusInfo ok() {
		return new StatusInfo(true, "", FailureReason.None);
	}

	private static StatusInfo notSignedIn() {
		return new StatusInfo(false, "No account to sign in with", FailureReason.None);
	}

	private static StatusInfo notFound(long meetingId) {
		return new StatusInfo(false, "No meeting " + meetingId, FailureReason.None);
	}

	private static ChimeAccount emptyAccount() {
		return new ChimeAccount("", 0, "", "", false, 0);
	}

	private static ChimeJoinMeetingInfo emptyJoinInfo() {
		return new ChimeJoinMeetingInfo("", 0, "", new ChimeMediaPlacementInfo("", "", "", "", "", "", ""),
				new ChimeAttendeeInfo("", "", ""));
	}

	private static void answer(Runnable answer) {
		sHandler.post(answer);
	}

	private static void answer(int request, Runnable answer) {
		sHandler.post(() -> {
			if (!sCancelled.remove(request))
				answer.run();
		});
	}

	// endregion
}
