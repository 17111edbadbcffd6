/*
 * Defines three protocol buffer lite messages and their builders: App pairs a required AppDesc
 * with an optional AppBaseData, AppDesc holds seventeen fields of package, label, version, APK and
 * icon details, and AppBaseData holds six fields of version, checksum text, size, time, remote ID
 * and an encryption flag. Every message is immutable once built and records which fields are
 * present in an int bit mask, where bit n marks field number n + 1. Input flows through a Builder:
 * each parseFrom feeds bytes to Builder.mergeFrom, which dispatches on wire tags, and buildParsed
 * then rejects results missing required fields. Output runs through getSerializedSize, which
 * caches the encoded length, and writeTo, which emits only fields whose bit is set. Each message
 * keeps a shared default instance with every bit clear, used as the empty value of nested fields
 * and as a shortcut in merges.
 */
package com.miui.cloudbackup.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Holder for nested message types, their builders and read-only interfaces; it has no instance
 * state of its own.
 */
public final class AppProtos
{
  /**
   * Private so the holder is not instantiated from outside; every member is static or a nested
   * type.
   */
  private AppProtos()
  {
  }

  /**
   * Adds nothing to the registry: each message here extends the plain lite base rather than an
   * extendable one, so there are no extensions to register.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry)
  {
  }

  /**
   * Top-level message: field 1 holds an AppDesc and is required, field 2 holds an AppBaseData and
   * is optional but must pass its own required-field check when present. Instances come only from
   * the Builder or the static default instance, and after buildPartial fills them only the two
   * memo caches change.
   */
  public static final class App extends GeneratedMessageLite
    implements AppProtos.AppOrBuilder
  {
    private static final long serialVersionUID = 0L;
    /**
     * Field numbers on the wire; the parser sees them shifted left three bits with wire type 2
     * added, so field 1 reads as tag 10 and field 2 as tag 18.
     */
    public static final int DESC_FIELD_NUMBER = 1;
    public static final int BASEDATA_FIELD_NUMBER = 2;
    /**
     * Shared empty message created in the static block below; its presence mask is zero, so every
     * has method on it returns false.
     */
    private static final App defaultInstance;
    /**
     * Presence mask: bit 0 (value 1) is set when desc was given and bit 1 (value 2) when baseData
     * was; when a bit is clear the matching field holds its type's default instance.
     */
    private int bitField0_;
    private AppProtos.AppDesc desc_;
    private AppProtos.AppBaseData baseData_;
    /**
     * Cache for isInitialized: -1 means not yet checked, 0 means a required field is missing, 1
     * means the check passed.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Cache for getSerializedSize; -1 means the size has not been computed, since a real size is
     * never negative.
     */
    private int memoizedSerializedSize = -1;

    /**
     * Used by Builder.buildPartial, which then assigns both fields and the presence mask directly
     * on the new instance.
     */
    private App(Builder builder)
    {
      super(builder);
    }

    /**
     * Used only for the default instance; initFields must run right after so the nested fields are
     * not null.
     */
    private App(boolean noInit)
    {
    }

    public static App getDefaultInstance()
    {
      return defaultInstance;
    }

    public App getDefaultInstanceForType()
    {
      return defaultInstance;
    }

    /**
     * Tests bit 0 of the mask; for example, a mask of 3 makes both hasDesc and hasBaseData return
     * true, while a mask of 2 makes only hasBaseData true.
     */
    public boolean hasDesc()
    {
      return (this.bitField0_ & 0x1) == 1;
    }

    /**
     * Returns AppDesc's default instance rather than null when hasDesc is false, so callers must
     * use hasDesc to tell an absent value from an empty one.
     */
    public AppProtos.AppDesc getDesc()
    {
      return this.desc_;
    }

    public boolean hasBaseData()
    {
      return (this.bitField0_ & 0x2) == 2;
    }

    /**
     * Returns AppBaseData's default instance when hasBaseData is false; that instance has no bits
     * set and would itself fail isInitialized.
     */
    public AppProtos.AppBaseData getBaseData()
    {
      return this.baseData_;
    }

    /**
     * Points both nested fields at their types' default instances; called only for the default
     * instance, whose getters would otherwise return null.
     */
    private void initFields()
    {
      this.desc_ = AppProtos.AppDesc.getDefaultInstance();
      this.baseData_ = AppProtos.AppBaseData.getDefaultInstance();
    }

    /**
     * Checks the required-field rules once and stores the answer in memoizedIsInitialized; desc
     * must be present and complete, while baseData is checked only when its bit is set. Nested
     * checks call the nested messages' own cached isInitialized, so a deep tree is walked at most
     * once per message.
     */
    public final boolean isInitialized()
    {
      byte isInitialized = this.memoizedIsInitialized;
      // A cached 0 or 1 ends the method here without re-checking the nested messages.
      if (isInitialized != -1)
        return isInitialized == 1;
      if (!(hasDesc())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      // Presence alone is not enough: the nested AppDesc must also hold all seven of its own
      // required fields.
      if (!(getDesc().isInitialized())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      // An absent baseData passes; a present one must hold its five required fields, otherwise the
      // whole App is reported incomplete.
      if (hasBaseData()) {
        if (!(getBaseData().isInitialized())) {
          this.memoizedIsInitialized = 0;
          return false;
        }
      }
      this.memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes each present field as a length-delimited nested message, field 1 before field 2;
     * absent fields produce no bytes, and an App with neither bit set writes nothing.
     */
    public void writeTo(CodedOutputStream output)
      throws IOException
    {
      // Computing the size first fills this message's and the nested messages' size caches;
      // writeMessage writes each nested message's length before its bytes, so the cached sizes are
      // reused instead of recomputed.
      getSerializedSize();
      if ((this.bitField0_ & 0x1) == 1)
        output.writeMessage(1, this.desc_);
      if ((this.bitField0_ & 0x2) == 2)
        output.writeMessage(2, this.baseData_);
    }

    /**
     * Sums the encoded lengths of the present fields and caches the total, which stays valid
     * because a built message does not change. Each nested field costs one tag byte, a varint
     * length and the nested size: an AppDesc of 40 bytes adds 1 + 1 + 40 = 42, and one of 200
     * bytes adds 1 + 2 + 200 = 203.
     */
    public int getSerializedSize()
    {
      int size = this.memoizedSerializedSize;
      if (size != -1)
        return size;

      size = 0;
      if ((this.bitField0_ & 0x1) == 1)
        size += CodedOutputStream.computeMessageSize(1, this.desc_);
      if ((this.bitField0_ & 0x2) == 2)
        size += CodedOutputStream.computeMessageSize(2, this.baseData_);
      this.memoizedSerializedSize = size;
      return size;
    }

    /**
     * Java serialization writes whatever replacement object the superclass returns here instead of
     * this message.
     */
    protected Object writeReplace() throws ObjectStreamException
    {
      return super.writeReplace();
    }

    /**
     * Each parseFrom overload starts from a fresh builder, merges the whole input and finishes
     * with buildParsed, so input lacking a required field fails with
     * InvalidProtocolBufferException instead of returning a partial message.
     */
    public static App parseFrom(ByteString data)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data)).buildParsed();
    }

    /**
     * The registry is handed on to unknown-field handling during the merge; the messages in this
     * file declare no extensions of their own.
     */
    public static App parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
    }

    /**
     * Same path for a byte array; a field cut off before its declared end makes the merge throw
     * InvalidProtocolBufferException.
     */
    public static App parseFrom(byte[] data)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data)).buildParsed();
    }

    public static App parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
    }

    /**
     * Consumes the stream until it ends, so the stream must hold exactly one App and nothing after
     * it.
     */
    public static App parseFrom(InputStream input)
      throws IOException
    {
      return ((Builder)newBuilder().mergeFrom(input)).buildParsed();
    }

    public static App parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return ((Builder)newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
    }

    /**
     * Reads a varint length prefix and then only that many bytes, so several messages can be read
     * one after another from one stream; returns null when the stream is already at its end before
     * any prefix byte.
     */
    public static App parseDelimitedFrom(InputStream input)
      throws IOException
    {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      }
      return null;
    }

    public static App parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      }
      return null;
    }

    /**
     * Reads from the coded stream until tag 0 marks the end of input or an end-group tag stops the
     * merge.
     */
    public static App parseFrom(CodedInputStream input)
      throws IOException
    {
      return ((Builder)newBuilder().mergeFrom(input)).buildParsed();
    }

    public static App parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return newBuilder().mergeFrom(input, extensionRegistry)
        .buildParsed();
    }

    /**
     * Returns a builder whose has-bits are all clear and whose nested fields hold the default
     * instances.
     */
    public static Builder newBuilder()
    {
      return Builder.create();
    }

    public Builder newBuilderForType()
    {
      return newBuilder();
    }

    /**
     * Copies only the fields set in prototype, merging nested messages; passing the default
     * instance leaves the new builder unchanged.
     */
    public static Builder newBuilder(App prototype)
    {
      return newBuilder().mergeFrom(prototype);
    }

    /**
     * The returned builder holds its own fields, so editing it leaves this message untouched.
     */
    public Builder toBuilder()
    {
      return newBuilder(this);
    }

    /**
     * Builds the default instance when App is first used; initFields reads AppDesc's and
     * AppBaseData's default instances, so loading App also loads those classes.
     */
    static
    {
      defaultInstance = new App(true);
      defaultInstance.initFields();
    }

    /**
     * Mutable counterpart of App: setters store values and set has-bits, mergeDesc and
     * mergeBaseData combine nested messages field by field, and buildPartial copies the current
     * state into a new App.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<AppProtos.App, Builder>
      implements AppProtos.AppOrBuilder
    {
      /**
       * Has-bits in the same layout as App's mask: 1 for desc, 2 for baseData.
       */
      private int bitField0_;
      /**
       * Starting from the default instances keeps both nested fields non-null before any setter
       * runs, so getDesc and getBaseData never need a null check.
       */
      private AppProtos.AppDesc desc_ = AppProtos.AppDesc.getDefaultInstance();

      private AppProtos.AppBaseData baseData_ = AppProtos.AppBaseData.getDefaultInstance();

      private Builder()
      {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization()
      {
      }

      private static Builder create()
      {
        return new Builder();
      }

      /**
       * Resets both fields and clears their bits; -2 is every bit except bit 0 and -3 every bit
       * except bit 1, so each AND removes exactly one has-bit.
       */
      public Builder clear()
      {
        super.clear();
        this.desc_ = AppProtos.AppDesc.getDefaultInstance();
        this.bitField0_ &= -2;
        this.baseData_ = AppProtos.AppBaseData.getDefaultInstance();
        this.bitField0_ &= -3;
        return this;
      }

      /**
       * Snapshots the current state through buildPartial, which skips the required-field check,
       * and merges it into a fresh builder, so an incomplete builder can still be cloned.
       */
      public Builder clone()
      {
        return create().mergeFrom(buildPartial());
      }

      public AppProtos.App getDefaultInstanceForType()
      {
        return AppProtos.App.getDefaultInstance();
      }

      /**
       * Throws the unchecked uninitialized-message exception when desc is absent or a nested
       * message is incomplete; the result is built first so the check runs on its cached
       * isInitialized.
       */
      public AppProtos.App build()
      {
        App result = buildPartial();
        if (!(result.isInitialized()))
          throw newUninitializedMessageException(result);
        return result;
      }

      /**
       * Same check as build, but throws the checked InvalidProtocolBufferException that the parse
       * methods declare.
       */
      private AppProtos.App buildParsed()
        throws InvalidProtocolBufferException
      {
        App result = buildPartial();
        if (!(result.isInitialized())) {
          throw newUninitializedMessageException(result).asInvalidProtocolBufferException();
        }

        return result;
      }

      /**
       * Copies both references regardless of has-bits and carries over only the bits that were
       * set, so an unset field reaches the result as its default instance with its bit clear. No
       * required-field check runs here.
       */
      public AppProtos.App buildPartial()
      {
        App result = new App(this);
        int from_bitField0_ = this.bitField0_;
        // Only bits 0 and 1 are tested, so the result's mask is rebuilt from those two bits alone;
        // for example, a builder mask of 2 gives a result mask of 2.
        int to_bitField0_ = 0;
        if ((from_bitField0_ & 0x1) == 1) {
          to_bitField0_ |= 1;
        }
        result.desc_ = this.desc_;
        if ((from_bitField0_ & 0x2) == 2) {
          to_bitField0_ |= 2;
        }
        result.baseData_ = this.baseData_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Merges nested messages through mergeDesc and mergeBaseData rather than replacing them;
       * fields absent in other leave this builder's values as they are.
       */
      public Builder mergeFrom(AppProtos.App other)
      {
        // The default instance has no bits set, so merging it would change nothing; the identity
        // test returns before any has checks.
        if (other == AppProtos.App.getDefaultInstance()) {
          return this;
        }
        if (other.hasDesc()) {
          mergeDesc(other.getDesc());
        }
        if (other.hasBaseData()) {
          mergeBaseData(other.getBaseData());
        }
        return this;
      }

      /**
       * Same rules as App.isInitialized, but not cached, because the builder's fields can still
       * change between calls.
       */
      public final boolean isInitialized()
      {
        if (!(hasDesc()))
          return false;
        if (!(getDesc().isInitialized())) {
          return false;
        }
        if (hasBaseData()) {
          if (!(getBaseData().isInitialized())) {
            return false;
          }
        }

        return true;
      }

      /**
       * Reads tags until tag 0, the end of input, and dispatches on each: tag 10 is field 1 and
       * tag 18 is field 2, both wire type 2 (length-delimited). Any other tag goes to
       * parseUnknownField, which skips it; a false result there, as for an end-group tag, ends the
       * merge. Required fields are not checked here.
       */
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException
      {
        while (true)
        {
          int tag = input.readTag();
          switch (tag) {
          case 0:
            return this;
          case 10:
          {
            AppProtos.AppDesc.Builder subBuilder = AppProtos.AppDesc.newBuilder();
            // Seeding the sub-builder with the current desc makes a repeated field 1 merge onto
            // the earlier value, so a later occurrence overrides only the fields it carries.
            if (hasDesc()) {
              subBuilder.mergeFrom(getDesc());
            }
            // readMessage reads the varint length and merges exactly that many bytes into the
            // sub-builder, leaving the outer stream positioned at the next tag.
            input.readMessage(subBuilder, extensionRegistry);
            // buildPartial instead of build, so a nested message missing required fields does not
            // throw mid-parse; buildParsed checks the whole tree once parsing is done.
            setDesc(subBuilder.buildPartial());
            break;
          }
          case 18:
          {
            // Same seeding and merge for field 2, so repeated AppBaseData occurrences combine
            // instead of the last one replacing the rest.
            AppProtos.AppBaseData.Builder subBuilder = AppProtos.AppBaseData.newBuilder();
            if (hasBaseData()) {
              subBuilder.mergeFrom(getBaseData());
            }
            input.readMessage(subBuilder, extensionRegistry);
            setBaseData(subBuilder.buildPartial());
            break;
          }
          // Tags for unknown field numbers are skipped, so data that carries extra fields still
          // parses into the two known ones.
          default:
            if (!(parseUnknownField(input, extensionRegistry, tag))) {
              return this;
            }
          }

          continue;
        }
      }

      public boolean hasDesc()
      {
        return (this.bitField0_ & 0x1) == 1;
      }

      /**
       * Returns the current nested value; since AppDesc has no setters, changing it goes through
       * setDesc or mergeDesc here.
       */
      public AppProtos.AppDesc getDesc()
      {
        return this.desc_;
      }

      /**
       * Replaces desc outright, unlike mergeDesc, and rejects null so the field keeps a usable
       * value.
       */
      public Builder setDesc(AppProtos.AppDesc value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.desc_ = value;

        this.bitField0_ |= 1;
        return this;
      }

      /**
       * Calls build on the given builder, so a nested builder missing any of AppDesc's required
       * fields throws here rather than at this builder's own build.
       */
      public Builder setDesc(AppProtos.AppDesc.Builder builderForValue)
      {
        this.desc_ = builderForValue.build();

        this.bitField0_ |= 1;
        return this;
      }

      /**
       * Combines value into the current desc when one is set and is not the default instance;
       * otherwise value is stored as it is. The combined message comes from buildPartial, so it is
       * not checked for required fields. Example: current desc has label L1 and versionCode 5,
       * value sets only label L2; the result has label L2 and versionCode 5.
       */
      public Builder mergeDesc(AppProtos.AppDesc value)
      {
        if (((this.bitField0_ & 0x1) == 1) && (this.desc_ != AppProtos.AppDesc.getDefaultInstance()))
        {
          this.desc_ = AppProtos.AppDesc.newBuilder(this.desc_).mergeFrom(value).buildPartial();
        }
        else {
          this.desc_ = value;
        }

        this.bitField0_ |= 1;
        return this;
      }

      /**
       * Restores the default instance and clears bit 0; afterwards isInitialized returns false,
       * because desc is required.
       */
      public Builder clearDesc()
      {
        this.desc_ = AppProtos.AppDesc.getDefaultInstance();

        this.bitField0_ &= -2;
        return this;
      }

      public boolean hasBaseData()
      {
        return (this.bitField0_ & 0x2) == 2;
      }

      public AppProtos.AppBaseData getBaseData()
      {
        return this.baseData_;
      }

      /**
       * Replaces baseData outright and sets bit 1; null is rejected.
       */
      public Builder setBaseData(AppProtos.AppBaseData value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.baseData_ = value;

        this.bitField0_ |= 2;
        return this;
      }

      /**
       * build on the nested builder throws when it lacks any of AppBaseData's five required
       * fields.
       */
      public Builder setBaseData(AppProtos.AppBaseData.Builder builderForValue)
      {
        this.baseData_ = builderForValue.build();

        this.bitField0_ |= 2;
        return this;
      }

      /**
       * Same rule as mergeDesc: fields set in value override, fields value lacks keep their
       * current values, and an unset or default current value is simply replaced.
       */
      public Builder mergeBaseData(AppProtos.AppBaseData value)
      {
        if (((this.bitField0_ & 0x2) == 2) && (this.baseData_ != AppProtos.AppBaseData.getDefaultInstance()))
        {
          this.baseData_ = AppProtos.AppBaseData.newBuilder(this.baseData_).mergeFrom(value).buildPartial();
        }
        else {
          this.baseData_ = value;
        }

        this.bitField0_ |= 2;
        return this;
      }

      /**
       * Clearing this optional field leaves the builder buildable, unlike clearDesc.
       */
      public Builder clearBaseData()
      {
        this.baseData_ = AppProtos.AppBaseData.getDefaultInstance();

        this.bitField0_ &= -3;
        return this;
      }
    }
  }

  /**
   * Message of seventeen fields: four text fields, the int32 version code, the int64 size and the
   * system flag are required, and the other ten are optional. Text fields are typed Object so each
   * can hold either a String or its UTF-8 ByteString, and the getters switch between the two forms
   * on demand.
   */
  public static final class AppDesc extends GeneratedMessageLite
    implements AppProtos.AppDescOrBuilder
  {
    private static final long serialVersionUID = 0L;
    /**
     * Field numbers 1 to 17; the parser sees each as (number << 3) | wire type, so versionCode at
     * 5 as a varint is tag 40 and marketUrl at 13 as text is tag 106.
     */
    public static final int PKGNAME_FIELD_NUMBER = 1;
    public static final int LABEL_FIELD_NUMBER = 2;
    public static final int VERSIONNAME_FIELD_NUMBER = 3;
    public static final int APKMD5_FIELD_NUMBER = 4;
    public static final int VERSIONCODE_FIELD_NUMBER = 5;
    public static final int APKSIZE_FIELD_NUMBER = 6;
    public static final int ISSYSTEMAPP_FIELD_NUMBER = 7;
    public static final int APKREMOTEID_FIELD_NUMBER = 8;
    public static final int ICONREMOTEID_FIELD_NUMBER = 9;
    public static final int ICONMD5_FIELD_NUMBER = 10;
    public static final int BACKUPTIME_FIELD_NUMBER = 11;
    public static final int FROMMARKET_FIELD_NUMBER = 12;
    public static final int MARKETURL_FIELD_NUMBER = 13;
    public static final int ICONINHOME_FIELD_NUMBER = 14;
    public static final int ICONSIZE_FIELD_NUMBER = 15;
    public static final int ICONTIMESTAMP_FIELD_NUMBER = 16;
    public static final int APKTIMESTAMP_FIELD_NUMBER = 17;
    /**
     * Shared empty instance: text fields are empty Strings, numbers zero, flags false, and no
     * has-bit is set.
     */
    private static final AppDesc defaultInstance;
    /**
     * Presence mask for the seventeen fields: bit n, value 1 << n, marks field number n + 1, so
     * apkTimeStamp at field 17 uses 0x10000.
     */
    private int bitField0_;
    /**
     * Each Object text field holds a String or a ByteString; a message just parsed holds
     * ByteString until a String getter decodes it.
     */
    private Object pkgName_;
    private Object label_;
    private Object versionName_;
    private Object apkMD5_;
    private int versionCode_;
    private long apkSize_;
    private boolean isSystemApp_;
    private Object apkRemoteID_;
    private Object iconRemoteID_;
    private Object iconMD5_;
    private long backuptime_;
    private boolean fromMarket_;
    private Object marketUrl_;
    private boolean iconInHome_;
    private long iconSize_;
    private long iconTimeStamp_;
    private long apkTimeStamp_;
    /**
     * Cache for isInitialized: -1 unchecked, 0 incomplete, 1 complete.
     */
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;

    private AppDesc(Builder builder)
    {
      super(builder);
    }

    /**
     * Used only for the default instance, whose fields initFields fills right afterwards.
     */
    private AppDesc(boolean noInit)
    {
    }

    public static AppDesc getDefaultInstance()
    {
      return defaultInstance;
    }

    public AppDesc getDefaultInstanceForType()
    {
      return defaultInstance;
    }

    public boolean hasPkgName()
    {
      return (this.bitField0_ & 0x1) == 1;
    }

    /**
     * Returns a stored String directly; otherwise decodes the ByteString as UTF-8. The String
     * replaces the bytes only when they are valid UTF-8, so invalid bytes stay stored and are
     * written back unchanged by writeTo, while each call returns newly decoded text with
     * replacement characters.
     */
    public String getPkgName()
    {
      Object ref = this.pkgName_;
      if (ref instanceof String) {
        return ((String)ref);
      }
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (Internal.isValidUtf8(bs)) {
        this.pkgName_ = s;
      }
      return s;
    }

    /**
     * Encodes a stored String to UTF-8 once and stores the ByteString, so getSerializedSize and
     * writeTo, which both call this, do not encode twice. A later getPkgName may switch the field
     * back to a String; both forms hold the same text.
     */
    private ByteString getPkgNameBytes()
    {
      Object ref = this.pkgName_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String)ref);
        this.pkgName_ = b;
        return b;
      }
      return ((ByteString)ref);
    }

    public boolean hasLabel()
    {
      return (this.bitField0_ & 0x2) == 2;
    }

    /**
     * Same lazy decoding as getPkgName, applied to the label field; invalid UTF-8 stays stored as
     * bytes.
     */
    public String getLabel()
    {
      Object ref = this.label_;
      if (ref instanceof String) {
        return ((String)ref);
      }
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (Internal.isValidUtf8(bs)) {
        this.label_ = s;
      }
      return s;
    }

    private ByteString getLabelBytes()
    {
      Object ref = this.label_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String)ref);
        this.label_ = b;
        return b;
      }
      return ((ByteString)ref);
    }

    public boolean hasVersionName()
    {
      return (this.bitField0_ & 0x4) == 4;
    }

    public String getVersionName()
    {
      Object ref = this.versionName_;
      if (ref instanceof String) {
        return ((String)ref);
      }
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (Internal.isValidUtf8(bs)) {
        this.versionName_ = s;
      }
      return s;
    }

    private ByteString getVersionNameBytes()
    {
      Object ref = this.versionName_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String)ref);
        this.versionName_ = b;
        return b;
      }
      return ((ByteString)ref);
    }

    public boolean hasApkMD5()
    {
      return (this.bitField0_ & 0x8) == 8;
    }

    /**
     * Same lazy decoding; the text is whatever was set or parsed, with no format check on its
     * contents.
     */
    public String getApkMD5()
    {
      Object ref = this.apkMD5_;
      if (ref instanceof String) {
        return ((String)ref);
      }
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (Internal.isValidUtf8(bs)) {
        this.apkMD5_ = s;
      }
      return s;
    }

    private ByteString getApkMD5Bytes()
    {
      Object ref = this.apkMD5_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String)ref);
        this.apkMD5_ = b;
        return b;
      }
      return ((ByteString)ref);
    }

    public boolean hasVersionCode()
    {
      return (this.bitField0_ & 0x10) == 16;
    }

    /**
     * Zero when the field is unset; hasVersionCode tells an explicit zero from absence.
     */
    public int getVersionCode()
    {
      return this.versionCode_;
    }

    public boolean hasApkSize()
    {
      return (this.bitField0_ & 0x20) == 32;
    }

    public long getApkSize()
    {
      return this.apkSize_;
    }

    public boolean hasIsSystemApp()
    {
      return (this.bitField0_ & 0x40) == 64;
    }

    public boolean getIsSystemApp()
    {
      return this.isSystemApp_;
    }

    public boolean hasApkRemoteID()
    {
      return (this.bitField0_ & 0x80) == 128;
    }

    /**
     * Same lazy decoding for an optional field; when unset it returns the empty default and
     * hasApkRemoteID is false.
     */
    public String getApkRemoteID()
    {
      Object ref = this.apkRemoteID_;
      if (ref instanceof String) {
        return ((String)ref);
      }
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (Internal.isValidUtf8(bs)) {
        this.apkRemoteID_ = s;
      }
      return s;
    }

    private ByteString getApkRemoteIDBytes()
    {
      Object ref = this.apkRemoteID_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String)ref);
        this.apkRemoteID_ = b;
        return b;
      }
      return ((ByteString)ref);
    }

    public boolean hasIconRemoteID()
    {
      return (this.bitField0_ & 0x100) == 256;
    }

    public String getIconRemoteID()
    {
      Object ref = this.iconRemoteID_;
      if (ref instanceof String) {
        return ((String)ref);
      }
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (Internal.isValidUtf8(bs)) {
        this.iconRemoteID_ = s;
      }
      return s;
    }

    private ByteString getIconRemoteIDBytes()
    {
      Object ref = this.iconRemoteID_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String)ref);
        this.iconRemoteID_ = b;
        return b;
      }
      return ((ByteString)ref);
    }

    public boolean hasIconMD5()
    {
      return (this.bitField0_ & 0x200) == 512;
    }

    public String getIconMD5()
    {
      Object ref = this.iconMD5_;
      if (ref instanceof String) {
        return ((String)ref);
      }
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (Internal.isValidUtf8(bs)) {
        this.iconMD5_ = s;
      }
      return s;
    }

    private ByteString getIconMD5Bytes()
    {
      Object ref = this.iconMD5_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String)ref);
        this.iconMD5_ = b;
        return b;
      }
      return ((ByteString)ref);
    }

    /**
     * Bit 10 (0x400 = 1024) marks field 11.
     */
    public boolean hasBackuptime()
    {
      return (this.bitField0_ & 0x400) == 1024;
    }

    public long getBackuptime()
    {
      return this.backuptime_;
    }

    public boolean hasFromMarket()
    {
      return (this.bitField0_ & 0x800) == 2048;
    }

    public boolean getFromMarket()
    {
      return this.fromMarket_;
    }

    public boolean hasMarketUrl()
    {
      return (this.bitField0_ & 0x1000) == 4096;
    }

    public String getMarketUrl()
    {
      Object ref = this.marketUrl_;
      if (ref instanceof String) {
        return ((String)ref);
      }
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (Internal.isValidUtf8(bs)) {
        this.marketUrl_ = s;
      }
      return s;
    }

    private ByteString getMarketUrlBytes()
    {
      Object ref = this.marketUrl_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String)ref);
        this.marketUrl_ = b;
        return b;
      }
      return ((ByteString)ref);
    }

    public boolean hasIconInHome()
    {
      return (this.bitField0_ & 0x2000) == 8192;
    }

    public boolean getIconInHome()
    {
      return this.iconInHome_;
    }

    public boolean hasIconSize()
    {
      return (this.bitField0_ & 0x4000) == 16384;
    }

    public long getIconSize()
    {
      return this.iconSize_;
    }

    public boolean hasIconTimeStamp()
    {
      return (this.bitField0_ & 0x8000) == 32768;
    }

    public long getIconTimeStamp()
    {
      return this.iconTimeStamp_;
    }

    public boolean hasApkTimeStamp()
    {
      return (this.bitField0_ & 0x10000) == 65536;
    }

    public long getApkTimeStamp()
    {
      return this.apkTimeStamp_;
    }

    /**
     * Sets the default instance's values; without it the text fields would be null and the String
     * getters would throw NullPointerException on decoding.
     */
    private void initFields()
    {
      this.pkgName_ = "";
      this.label_ = "";
      this.versionName_ = "";
      this.apkMD5_ = "";
      this.versionCode_ = 0;
      this.apkSize_ = 0L;
      this.isSystemApp_ = false;
      this.apkRemoteID_ = "";
      this.iconRemoteID_ = "";
      this.iconMD5_ = "";
      this.backuptime_ = 0L;
      this.fromMarket_ = false;
      this.marketUrl_ = "";
      this.iconInHome_ = false;
      this.iconSize_ = 0L;
      this.iconTimeStamp_ = 0L;
      this.apkTimeStamp_ = 0L;
    }

    /**
     * Requires fields 1 to 7 and caches the result; the ten optional fields are never consulted.
     * There are no nested messages, so only has-bits are tested.
     */
    public final boolean isInitialized()
    {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized != -1)
        return isInitialized == 1;
      if (!(hasPkgName())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      if (!(hasLabel())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      if (!(hasVersionName())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      if (!(hasApkMD5())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      if (!(hasVersionCode())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      if (!(hasApkSize())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      if (!(hasIsSystemApp())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      this.memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes present fields in field-number order: text as length-delimited bytes, sizes and times
     * as int64 varints, flags as one-byte bools.
     */
    public void writeTo(CodedOutputStream output)
      throws IOException
    {
      // Computing the size first also turns each present text field into its ByteString form, so
      // the writes below reuse those bytes.
      getSerializedSize();
      if ((this.bitField0_ & 0x1) == 1)
        output.writeBytes(1, getPkgNameBytes());
      if ((this.bitField0_ & 0x2) == 2)
        output.writeBytes(2, getLabelBytes());
      if ((this.bitField0_ & 0x4) == 4)
        output.writeBytes(3, getVersionNameBytes());
      if ((this.bitField0_ & 0x8) == 8)
        output.writeBytes(4, getApkMD5Bytes());
      // A negative version code is sign-extended to 64 bits and takes ten varint bytes.
      if ((this.bitField0_ & 0x10) == 16)
        output.writeInt32(5, this.versionCode_);
      if ((this.bitField0_ & 0x20) == 32)
        output.writeInt64(6, this.apkSize_);
      if ((this.bitField0_ & 0x40) == 64)
        output.writeBool(7, this.isSystemApp_);
      if ((this.bitField0_ & 0x80) == 128)
        output.writeBytes(8, getApkRemoteIDBytes());
      if ((this.bitField0_ & 0x100) == 256)
        output.writeBytes(9, getIconRemoteIDBytes());
      if ((this.bitField0_ & 0x200) == 512)
        output.writeBytes(10, getIconMD5Bytes());
      if ((this.bitField0_ & 0x400) == 1024)
        output.writeInt64(11, this.backuptime_);
      if ((this.bitField0_ & 0x800) == 2048)
        output.writeBool(12, this.fromMarket_);
      if ((this.bitField0_ & 0x1000) == 4096)
        output.writeBytes(13, getMarketUrlBytes());
      if ((this.bitField0_ & 0x2000) == 8192)
        output.writeBool(14, this.iconInHome_);
      if ((this.bitField0_ & 0x4000) == 16384)
        output.writeInt64(15, this.iconSize_);
      // Fields 16 and 17 need a two-byte tag (128 and 136 as varints), one byte more than fields 1
      // to 15.
      if ((this.bitField0_ & 0x8000) == 32768)
        output.writeInt64(16, this.iconTimeStamp_);
      if ((this.bitField0_ & 0x10000) == 65536)
        output.writeInt64(17, this.apkTimeStamp_);
    }

    /**
     * Adds each present field's tag plus payload and caches the total. Worked example: a pkgName
     * of 11 ASCII bytes costs 1 + 1 + 11 = 13, versionCode 300 costs 1 + 2 = 3, and isSystemApp
     * costs 1 + 1 = 2.
     */
    public int getSerializedSize()
    {
      int size = this.memoizedSerializedSize;
      if (size != -1)
        return size;

      size = 0;
      if ((this.bitField0_ & 0x1) == 1)
        size += CodedOutputStream.computeBytesSize(1, getPkgNameBytes());
      if ((this.bitField0_ & 0x2) == 2)
        size += CodedOutputStream.computeBytesSize(2, getLabelBytes());
      if ((this.bitField0_ & 0x4) == 4)
        size += CodedOutputStream.computeBytesSize(3, getVersionNameBytes());
      if ((this.bitField0_ & 0x8) == 8)
        size += CodedOutputStream.computeBytesSize(4, getApkMD5Bytes());
      if ((this.bitField0_ & 0x10) == 16)
        size += CodedOutputStream.computeInt32Size(5, this.versionCode_);
      if ((this.bitField0_ & 0x20) == 32)
        size += CodedOutputStream.computeInt64Size(6, this.apkSize_);
      if ((this.bitField0_ & 0x40) == 64)
        size += CodedOutputStream.computeBoolSize(7, this.isSystemApp_);
      if ((this.bitField0_ & 0x80) == 128)
        size += CodedOutputStream.computeBytesSize(8, getApkRemoteIDBytes());
      if ((this.bitField0_ & 0x100) == 256)
        size += CodedOutputStream.computeBytesSize(9, getIconRemoteIDBytes());
      if ((this.bitField0_ & 0x200) == 512)
        size += CodedOutputStream.computeBytesSize(10, getIconMD5Bytes());
      if ((this.bitField0_ & 0x400) == 1024)
        size += CodedOutputStream.computeInt64Size(11, this.backuptime_);
      if ((this.bitField0_ & 0x800) == 2048)
        size += CodedOutputStream.computeBoolSize(12, this.fromMarket_);
      if ((this.bitField0_ & 0x1000) == 4096)
        size += CodedOutputStream.computeBytesSize(13, getMarketUrlBytes());
      if ((this.bitField0_ & 0x2000) == 8192)
        size += CodedOutputStream.computeBoolSize(14, this.iconInHome_);
      if ((this.bitField0_ & 0x4000) == 16384)
        size += CodedOutputStream.computeInt64Size(15, this.iconSize_);
      if ((this.bitField0_ & 0x8000) == 32768)
        size += CodedOutputStream.computeInt64Size(16, this.iconTimeStamp_);
      // Tag 136 takes two varint bytes, so an apkTimeStamp of 1 costs 2 + 1 = 3 bytes.
      if ((this.bitField0_ & 0x10000) == 65536)
        size += CodedOutputStream.computeInt64Size(17, this.apkTimeStamp_);
      this.memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException
    {
      return super.writeReplace();
    }

    /**
     * Parses through Builder.mergeFrom and buildParsed; input missing any of fields 1 to 7 throws
     * InvalidProtocolBufferException.
     */
    public static AppDesc parseFrom(ByteString data)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data)).buildParsed();
    }

    public static AppDesc parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
    }

    public static AppDesc parseFrom(byte[] data)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data)).buildParsed();
    }

    public static AppDesc parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
    }

    public static AppDesc parseFrom(InputStream input)
      throws IOException
    {
      return ((Builder)newBuilder().mergeFrom(input)).buildParsed();
    }

    public static AppDesc parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return ((Builder)newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
    }

    /**
     * Reads one length-prefixed AppDesc; returns null at end of stream, so a caller can loop until
     * null to read a sequence.
     */
    public static AppDesc parseDelimitedFrom(InputStream input)
      throws IOException
    {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      }
      return null;
    }

    public static AppDesc parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      }
      return null;
    }

    public static AppDesc parseFrom(CodedInputStream input)
      throws IOException
    {
      return ((Builder)newBuilder().mergeFrom(input)).buildParsed();
    }

    public static AppDesc parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return newBuilder().mergeFrom(input, extensionRegistry)
        .buildParsed();
    }

    public static Builder newBuilder()
    {
      return Builder.create();
    }

    public Builder newBuilderForType()
    {
      return newBuilder();
    }

    /**
     * Text fields reach the builder as Strings, because mergeFrom passes them through the String
     * getters.
     */
    public static Builder newBuilder(AppDesc prototype)
    {
      return newBuilder().mergeFrom(prototype);
    }

    public Builder toBuilder()
    {
      return newBuilder(this);
    }

    /**
     * Builds the default instance when AppDesc is first used; App's initialization depends on it.
     */
    static
    {
      defaultInstance = new AppDesc(true);
      defaultInstance.initFields();
    }

    /**
     * Mutable form of AppDesc with setters, clearers and a tag-driven stream parser; text fields
     * start as empty Strings and every has-bit starts clear.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<AppProtos.AppDesc, Builder>
      implements AppProtos.AppDescOrBuilder
    {
      private int bitField0_;
      private Object pkgName_ = "";

      private Object label_ = "";

      private Object versionName_ = "";

      private Object apkMD5_ = "";

      private int versionCode_;
      private long apkSize_;
      private boolean isSystemApp_;
      private Object apkRemoteID_ = "";

      private Object iconRemoteID_ = "";

      private Object iconMD5_ = "";

      private long backuptime_;
      private boolean fromMarket_;
      private Object marketUrl_ = "";

      private boolean iconInHome_;
      private long iconSize_;
      private long iconTimeStamp_;
      private long apkTimeStamp_;

      private Builder()
      {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization()
      {
      }

      private static Builder create()
      {
        return new Builder();
      }

      /**
       * Resets each field to its default and clears its bit with a mask such as -5, which is every
       * bit except bit 2; the last step, -65537, clears bit 16, so all seventeen has-bits end
       * clear.
       */
      public Builder clear()
      {
        super.clear();
        this.pkgName_ = "";
        this.bitField0_ &= -2;
        this.label_ = "";
        this.bitField0_ &= -3;
        this.versionName_ = "";
        this.bitField0_ &= -5;
        this.apkMD5_ = "";
        this.bitField0_ &= -9;
        this.versionCode_ = 0;
        this.bitField0_ &= -17;
        this.apkSize_ = 0L;
        this.bitField0_ &= -33;
        this.isSystemApp_ = false;
        this.bitField0_ &= -65;
        this.apkRemoteID_ = "";
        this.bitField0_ &= -129;
        this.iconRemoteID_ = "";
        this.bitField0_ &= -257;
        this.iconMD5_ = "";
        this.bitField0_ &= -513;
        this.backuptime_ = 0L;
        this.bitField0_ &= -1025;
        this.fromMarket_ = false;
        this.bitField0_ &= -2049;
        this.marketUrl_ = "";
        this.bitField0_ &= -4097;
        this.iconInHome_ = false;
        this.bitField0_ &= -8193;
        this.iconSize_ = 0L;
        this.bitField0_ &= -16385;
        this.iconTimeStamp_ = 0L;
        this.bitField0_ &= -32769;
        this.apkTimeStamp_ = 0L;
        this.bitField0_ &= -65537;
        return this;
      }

      /**
       * Snapshots through buildPartial, which skips required checks, so an incomplete builder can
       * still be cloned.
       */
      public Builder clone()
      {
        return create().mergeFrom(buildPartial());
      }

      public AppProtos.AppDesc getDefaultInstanceForType()
      {
        return AppProtos.AppDesc.getDefaultInstance();
      }

      /**
       * Throws the unchecked uninitialized-message exception when any of fields 1 to 7 is unset.
       */
      public AppProtos.AppDesc build()
      {
        AppDesc result = buildPartial();
        if (!(result.isInitialized()))
          throw newUninitializedMessageException(result);
        return result;
      }

      /**
       * Used by the parse methods; converts the missing-field failure into the checked
       * InvalidProtocolBufferException.
       */
      private AppProtos.AppDesc buildParsed()
        throws InvalidProtocolBufferException
      {
        AppDesc result = buildPartial();
        if (!(result.isInitialized())) {
          throw newUninitializedMessageException(result).asInvalidProtocolBufferException();
        }

        return result;
      }

      /**
       * Copies all seventeen values, including ones never set, and carries over only the set bits.
       * The result and the builder share the same String or ByteString references, neither of
       * which can change.
       */
      public AppProtos.AppDesc buildPartial()
      {
        AppDesc result = new AppDesc(this);
        int from_bitField0_ = this.bitField0_;
        int to_bitField0_ = 0;
        if ((from_bitField0_ & 0x1) == 1) {
          to_bitField0_ |= 1;
        }
        result.pkgName_ = this.pkgName_;
        if ((from_bitField0_ & 0x2) == 2) {
          to_bitField0_ |= 2;
        }
        result.label_ = this.label_;
        if ((from_bitField0_ & 0x4) == 4) {
          to_bitField0_ |= 4;
        }
        result.versionName_ = this.versionName_;
        if ((from_bitField0_ & 0x8) == 8) {
          to_bitField0_ |= 8;
        }
        result.apkMD5_ = this.apkMD5_;
        if ((from_bitField0_ & 0x10) == 16) {
          to_bitField0_ |= 16;
        }
        result.versionCode_ = this.versionCode_;
        if ((from_bitField0_ & 0x20) == 32) {
          to_bitField0_ |= 32;
        }
        result.apkSize_ = this.apkSize_;
        if ((from_bitField0_ & 0x40) == 64) {
          to_bitField0_ |= 64;
        }
        result.isSystemApp_ = this.isSystemApp_;
        if ((from_bitField0_ & 0x80) == 128) {
          to_bitField0_ |= 128;
        }
        result.apkRemoteID_ = this.apkRemoteID_;
        if ((from_bitField0_ & 0x100) == 256) {
          to_bitField0_ |= 256;
        }
        result.iconRemoteID_ = this.iconRemoteID_;
        if ((from_bitField0_ & 0x200) == 512) {
          to_bitField0_ |= 512;
        }
        result.iconMD5_ = this.iconMD5_;
        if ((from_bitField0_ & 0x400) == 1024) {
          to_bitField0_ |= 1024;
        }
        result.backuptime_ = this.backuptime_;
        if ((from_bitField0_ & 0x800) == 2048) {
          to_bitField0_ |= 2048;
        }
        result.fromMarket_ = this.fromMarket_;
        if ((from_bitField0_ & 0x1000) == 4096) {
          to_bitField0_ |= 4096;
        }
        result.marketUrl_ = this.marketUrl_;
        if ((from_bitField0_ & 0x2000) == 8192) {
          to_bitField0_ |= 8192;
        }
        result.iconInHome_ = this.iconInHome_;
        if ((from_bitField0_ & 0x4000) == 16384) {
          to_bitField0_ |= 16384;
        }
        result.iconSize_ = this.iconSize_;
        if ((from_bitField0_ & 0x8000) == 32768) {
          to_bitField0_ |= 32768;
        }
        result.iconTimeStamp_ = this.iconTimeStamp_;
        if ((from_bitField0_ & 0x10000) == 65536) {
          to_bitField0_ |= 65536;
        }
        result.apkTimeStamp_ = this.apkTimeStamp_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites each field that other has set and leaves the rest; for example, merging a
       * message that sets only iconSize 2048 changes iconSize and its bit alone. Text passes
       * through the String getters and setters, so it arrives as Strings.
       */
      public Builder mergeFrom(AppProtos.AppDesc other)
      {
        // Merging the default instance would change nothing, since it has no bits set; the
        // identity test returns early.
        if (other == AppProtos.AppDesc.getDefaultInstance()) {
          return this;
        }
        if (other.hasPkgName()) {
          setPkgName(other.getPkgName());
        }
        if (other.hasLabel()) {
          setLabel(other.getLabel());
        }
        if (other.hasVersionName()) {
          setVersionName(other.getVersionName());
        }
        if (other.hasApkMD5()) {
          setApkMD5(other.getApkMD5());
        }
        if (other.hasVersionCode()) {
          setVersionCode(other.getVersionCode());
        }
        if (other.hasApkSize()) {
          setApkSize(other.getApkSize());
        }
        if (other.hasIsSystemApp()) {
          setIsSystemApp(other.getIsSystemApp());
        }
        if (other.hasApkRemoteID()) {
          setApkRemoteID(other.getApkRemoteID());
        }
        if (other.hasIconRemoteID()) {
          setIconRemoteID(other.getIconRemoteID());
        }
        if (other.hasIconMD5()) {
          setIconMD5(other.getIconMD5());
        }
        if (other.hasBackuptime()) {
          setBackuptime(other.getBackuptime());
        }
        if (other.hasFromMarket()) {
          setFromMarket(other.getFromMarket());
        }
        if (other.hasMarketUrl()) {
          setMarketUrl(other.getMarketUrl());
        }
        if (other.hasIconInHome()) {
          setIconInHome(other.getIconInHome());
        }
        if (other.hasIconSize()) {
          setIconSize(other.getIconSize());
        }
        if (other.hasIconTimeStamp()) {
          setIconTimeStamp(other.getIconTimeStamp());
        }
        if (other.hasApkTimeStamp()) {
          setApkTimeStamp(other.getApkTimeStamp());
        }
        return this;
      }

      /**
       * Same seven required fields as AppDesc.isInitialized, but not cached, because the builder
       * can still change.
       */
      public final boolean isInitialized()
      {
        if (!(hasPkgName()))
          return false;
        if (!(hasLabel()))
          return false;
        if (!(hasVersionName()))
          return false;
        if (!(hasApkMD5()))
          return false;
        if (!(hasVersionCode()))
          return false;
        if (!(hasApkSize()))
          return false;
        if (!(hasIsSystemApp())) {
          return false;
        }
        return true;
      }

      /**
       * Loops over tags until 0; each case sets the field's bit and reads a value of the wire type
       * in the tag's low three bits: 2 for text (tags 10, 18, 26, 34, 66, 74, 82, 106) and 0 for
       * numbers and flags. A repeated field number overwrites the earlier value. A known number
       * sent with another wire type, such as 8 for field 1, matches no case and is skipped as
       * unknown.
       */
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException
      {
        while (true)
        {
          int tag = input.readTag();
          switch (tag) {
          case 0:
            return this;
          case 10:
            this.bitField0_ |= 1;
            // Text is kept as raw bytes here; decoding to a String waits until a getter needs it.
            this.pkgName_ = input.readBytes();
            break;
          case 18:
            this.bitField0_ |= 2;
            this.label_ = input.readBytes();
            break;
          case 26:
            this.bitField0_ |= 4;
            this.versionName_ = input.readBytes();
            break;
          case 34:
            this.bitField0_ |= 8;
            this.apkMD5_ = input.readBytes();
            break;
          case 40:
            this.bitField0_ |= 16;
            // readInt32 reads a varint and keeps its low 32 bits, matching the sign extension
            // writeInt32 uses for negatives.
            this.versionCode_ = input.readInt32();
            break;
          case 48:
            this.bitField0_ |= 32;
            this.apkSize_ = input.readInt64();
            break;
          case 56:
            this.bitField0_ |= 64;
            this.isSystemApp_ = input.readBool();
            break;
          case 66:
            this.bitField0_ |= 128;
            this.apkRemoteID_ = input.readBytes();
            break;
          case 74:
            this.bitField0_ |= 256;
            this.iconRemoteID_ = input.readBytes();
            break;
          case 82:
            this.bitField0_ |= 512;
            this.iconMD5_ = input.readBytes();
            break;
          case 88:
            this.bitField0_ |= 1024;
            this.backuptime_ = input.readInt64();
            break;
          case 96:
            this.bitField0_ |= 2048;
            this.fromMarket_ = input.readBool();
            break;
          case 106:
            this.bitField0_ |= 4096;
            this.marketUrl_ = input.readBytes();
            break;
          case 112:
            this.bitField0_ |= 8192;
            this.iconInHome_ = input.readBool();
            break;
          case 120:
            this.bitField0_ |= 16384;
            this.iconSize_ = input.readInt64();
            break;
          // Field 16 as a varint: (16 << 3) | 0 = 128, which takes two bytes on the wire.
          case 128:
            this.bitField0_ |= 32768;
            this.iconTimeStamp_ = input.readInt64();
            break;
          case 136:
            this.bitField0_ |= 65536;
            this.apkTimeStamp_ = input.readInt64();
            break;
          default:
            // A false result, as for an end-group tag, ends this merge; otherwise the unknown
            // field has been skipped and the loop reads the next tag.
            if (!(parseUnknownField(input, extensionRegistry, tag))) {
              return this;
            }
          }

          continue;
        }
      }

      public boolean hasPkgName()
      {
        return (this.bitField0_ & 0x1) == 1;
      }

      /**
       * Decodes stored bytes and always keeps the resulting String, even for bytes that are not
       * valid UTF-8, whereas AppDesc.getPkgName keeps such bytes; after this call buildPartial
       * passes on the decoded text.
       */
      public String getPkgName() {
        Object ref = this.pkgName_;
        if (!(ref instanceof String)) {
          String s = ((ByteString)ref).toStringUtf8();
          this.pkgName_ = s;
          return s;
        }
        return ((String)ref);
      }

      /**
       * Rejects null; the String is stored as given and encoded to UTF-8 only when the built
       * message computes its size or writes.
       */
      public Builder setPkgName(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 1;
        this.pkgName_ = value;

        return this;
      }

      /**
       * Clears bit 0 and restores the default instance's value; a later build throws because
       * pkgName is required.
       */
      public Builder clearPkgName()
      {
        this.bitField0_ &= -2;
        this.pkgName_ = AppDesc.getDefaultInstance().getPkgName();

        return this;
      }

      /**
       * Stores raw bytes with no null check or UTF-8 check, setting the same bit as the String
       * setter; package-private and returns nothing, unlike the public setters.
       */
      void setPkgName(ByteString value)
      {
        this.bitField0_ |= 1;
        this.pkgName_ = value;
      }

      public boolean hasLabel()
      {
        return (this.bitField0_ & 0x2) == 2;
      }

      public String getLabel() {
        Object ref = this.label_;
        if (!(ref instanceof String)) {
          String s = ((ByteString)ref).toStringUtf8();
          this.label_ = s;
          return s;
        }
        return ((String)ref);
      }

      public Builder setLabel(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 2;
        this.label_ = value;

        return this;
      }

      public Builder clearLabel()
      {
        this.bitField0_ &= -3;
        this.label_ = AppDesc.getDefaultInstance().getLabel();

        return this;
      }

      void setLabel(ByteString value)
      {
        this.bitField0_ |= 2;
        this.label_ = value;
      }

      public boolean hasVersionName()
      {
        return (this.bitField0_ & 0x4) == 4;
      }

      public String getVersionName() {
        Object ref = this.versionName_;
        if (!(ref instanceof String)) {
          String s = ((ByteString)ref).toStringUtf8();
          this.versionName_ = s;
          return s;
        }
        return ((String)ref);
      }

      public Builder setVersionName(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 4;
        this.versionName_ = value;

        return this;
      }

      public Builder clearVersionName()
      {
        this.bitField0_ &= -5;
        this.versionName_ = AppDesc.getDefaultInstance().getVersionName();

        return this;
      }

      void setVersionName(ByteString value)
      {
        this.bitField0_ |= 4;
        this.versionName_ = value;
      }

      public boolean hasApkMD5()
      {
        return (this.bitField0_ & 0x8) == 8;
      }

      public String getApkMD5() {
        Object ref = this.apkMD5_;
        if (!(ref instanceof String)) {
          String s = ((ByteString)ref).toStringUtf8();
          this.apkMD5_ = s;
          return s;
        }
        return ((String)ref);
      }

      public Builder setApkMD5(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 8;
        this.apkMD5_ = value;

        return this;
      }

      public Builder clearApkMD5()
      {
        this.bitField0_ &= -9;
        this.apkMD5_ = AppDesc.getDefaultInstance().getApkMD5();

        return this;
      }

      void setApkMD5(ByteString value)
      {
        this.bitField0_ |= 8;
        this.apkMD5_ = value;
      }

      public boolean hasVersionCode()
      {
        return (this.bitField0_ & 0x10) == 16;
      }

      public int getVersionCode() {
        return this.versionCode_;
      }

      /**
       * Primitive fields need no null check; setting zero still sets bit 4, so hasVersionCode
       * becomes true and the field is written.
       */
      public Builder setVersionCode(int value) {
        this.bitField0_ |= 16;
        this.versionCode_ = value;

        return this;
      }

      public Builder clearVersionCode() {
        this.bitField0_ &= -17;
        this.versionCode_ = 0;

        return this;
      }

      public boolean hasApkSize() {
        return (this.bitField0_ & 0x20) == 32;
      }

      public long getApkSize() {
        return this.apkSize_;
      }

      public Builder setApkSize(long value) {
        this.bitField0_ |= 32;
        this.apkSize_ = value;

        return this;
      }

      public Builder clearApkSize() {
        this.bitField0_ &= -33;
        this.apkSize_ = 0L;

        return this;
      }

      public boolean hasIsSystemApp() {
        return (this.bitField0_ & 0x40) == 64;
      }

      public boolean getIsSystemApp() {
        return this.isSystemApp_;
      }

      /**
       * Setting false still counts as present, which is all isInitialized checks for this required
       * flag.
       */
      public Builder setIsSystemApp(boolean value) {
        this.bitField0_ |= 64;
        this.isSystemApp_ = value;

        return this;
      }

      /**
       * Clears bit 6 as well as the value, so build throws afterwards.
       */
      public Builder clearIsSystemApp() {
        this.bitField0_ &= -65;
        this.isSystemApp_ = false;

        return this;
      }

      public boolean hasApkRemoteID() {
        return (this.bitField0_ & 0x80) == 128;
      }

      public String getApkRemoteID() {
        Object ref = this.apkRemoteID_;
        if (!(ref instanceof String)) {
          String s = ((ByteString)ref).toStringUtf8();
          this.apkRemoteID_ = s;
          return s;
        }
        return ((String)ref);
      }

      /**
       * Optional text field: rejects null, sets bit 7 (0x80 = 128) and stores the String as given.
       */
      public Builder setApkRemoteID(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 128;
        this.apkRemoteID_ = value;

        return this;
      }

      public Builder clearApkRemoteID()
      {
        this.bitField0_ &= -129;
        this.apkRemoteID_ = AppDesc.getDefaultInstance().getApkRemoteID();

        return this;
      }

      void setApkRemoteID(ByteString value)
      {
        this.bitField0_ |= 128;
        this.apkRemoteID_ = value;
      }

      public boolean hasIconRemoteID()
      {
        return (this.bitField0_ & 0x100) == 256;
      }

      public String getIconRemoteID() {
        Object ref = this.iconRemoteID_;
        if (!(ref instanceof String)) {
          String s = ((ByteString)ref).toStringUtf8();
          this.iconRemoteID_ = s;
          return s;
        }
        return ((String)ref);
      }

      public Builder setIconRemoteID(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 256;
        this.iconRemoteID_ = value;

        return this;
      }

      public Builder clearIconRemoteID()
      {
        this.bitField0_ &= -257;
        this.iconRemoteID_ = AppDesc.getDefaultInstance().getIconRemoteID();

        return this;
      }

      void setIconRemoteID(ByteString value)
      {
        this.bitField0_ |= 256;
        this.iconRemoteID_ = value;
      }

      public boolean hasIconMD5()
      {
        return (this.bitField0_ & 0x200) == 512;
      }

      public String getIconMD5() {
        Object ref = this.iconMD5_;
        if (!(ref instanceof String)) {
          String s = ((ByteString)ref).toStringUtf8();
          this.iconMD5_ = s;
          return s;
        }
        return ((String)ref);
      }

      public Builder setIconMD5(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 512;
        this.iconMD5_ = value;

        return this;
      }

      public Builder clearIconMD5()
      {
        this.bitField0_ &= -513;
        this.iconMD5_ = AppDesc.getDefaultInstance().getIconMD5();

        return this;
      }

      void setIconMD5(ByteString value)
      {
        this.bitField0_ |= 512;
        this.iconMD5_ = value;
      }

      /**
       * Bit 10 (1024) marks field 11; an unset backuptime reads as 0.
       */
      public boolean hasBackuptime()
      {
        return (this.bitField0_ & 0x400) == 1024;
      }

      public long getBackuptime() {
        return this.backuptime_;
      }

      public Builder setBackuptime(long value) {
        this.bitField0_ |= 1024;
        this.backuptime_ = value;

        return this;
      }

      public Builder clearBackuptime() {
        this.bitField0_ &= -1025;
        this.backuptime_ = 0L;

        return this;
      }

      public boolean hasFromMarket() {
        return (this.bitField0_ & 0x800) == 2048;
      }

      public boolean getFromMarket() {
        return this.fromMarket_;
      }

      public Builder setFromMarket(boolean value) {
        this.bitField0_ |= 2048;
        this.fromMarket_ = value;

        return this;
      }

      public Builder clearFromMarket() {
        this.bitField0_ &= -2049;
        this.fromMarket_ = false;

        return this;
      }

      public boolean hasMarketUrl() {
        return (this.bitField0_ & 0x1000) == 4096;
      }

      public String getMarketUrl() {
        Object ref = this.marketUrl_;
        if (!(ref instanceof String)) {
          String s = ((ByteString)ref).toStringUtf8();
          this.marketUrl_ = s;
          return s;
        }
        return ((String)ref);
      }

      /**
       * Rejects null and sets bit 12 (0x1000 = 4096); the text is stored without any format check.
       */
      public Builder setMarketUrl(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 4096;
        this.marketUrl_ = value;

        return this;
      }

      public Builder clearMarketUrl()
      {
        this.bitField0_ &= -4097;
        this.marketUrl_ = AppDesc.getDefaultInstance().getMarketUrl();

        return this;
      }

      void setMarketUrl(ByteString value)
      {
        this.bitField0_ |= 4096;
        this.marketUrl_ = value;
      }

      public boolean hasIconInHome()
      {
        return (this.bitField0_ & 0x2000) == 8192;
      }

      public boolean getIconInHome() {
        return this.iconInHome_;
      }

      public Builder setIconInHome(boolean value) {
        this.bitField0_ |= 8192;
        this.iconInHome_ = value;

        return this;
      }

      public Builder clearIconInHome() {
        this.bitField0_ &= -8193;
        this.iconInHome_ = false;

        return this;
      }

      public boolean hasIconSize() {
        return (this.bitField0_ & 0x4000) == 16384;
      }

      public long getIconSize() {
        return this.iconSize_;
      }

      public Builder setIconSize(long value) {
        this.bitField0_ |= 16384;
        this.iconSize_ = value;

        return this;
      }

      public Builder clearIconSize() {
        this.bitField0_ &= -16385;
        this.iconSize_ = 0L;

        return this;
      }

      public boolean hasIconTimeStamp() {
        return (this.bitField0_ & 0x8000) == 32768;
      }

      public long getIconTimeStamp() {
        return this.iconTimeStamp_;
      }

      public Builder setIconTimeStamp(long value) {
        this.bitField0_ |= 32768;
        this.iconTimeStamp_ = value;

        return this;
      }

      public Builder clearIconTimeStamp() {
        this.bitField0_ &= -32769;
        this.iconTimeStamp_ = 0L;

        return this;
      }

      public boolean hasApkTimeStamp() {
        return (this.bitField0_ & 0x10000) == 65536;
      }

      public long getApkTimeStamp() {
        return this.apkTimeStamp_;
      }

      public Builder setApkTimeStamp(long value) {
        this.bitField0_ |= 65536;
        this.apkTimeStamp_ = value;

        return this;
      }

      /**
       * -65537 is every bit except 0x10000, so only bit 16 is cleared.
       */
      public Builder clearApkTimeStamp() {
        this.bitField0_ &= -65537;
        this.apkTimeStamp_ = 0L;

        return this;
      }
    }
  }

  /**
   * Read-only view shared by AppDesc and its Builder, so code that only reads fields can take
   * either.
   */
  public static abstract interface AppDescOrBuilder extends MessageLiteOrBuilder
  {
    /**
     * Each has method reports whether its field was set; each get method returns the field's
     * default when it was not.
     */
    public abstract boolean hasPkgName();

    public abstract String getPkgName();

    public abstract boolean hasLabel();

    public abstract String getLabel();

    public abstract boolean hasVersionName();

    public abstract String getVersionName();

    public abstract boolean hasApkMD5();

    public abstract String getApkMD5();

    public abstract boolean hasVersionCode();

    public abstract int getVersionCode();

    public abstract boolean hasApkSize();

    public abstract long getApkSize();

    public abstract boolean hasIsSystemApp();

    public abstract boolean getIsSystemApp();

    public abstract boolean hasApkRemoteID();

    public abstract String getApkRemoteID();

    public abstract boolean hasIconRemoteID();

    public abstract String getIconRemoteID();

    public abstract boolean hasIconMD5();

    public abstract String getIconMD5();

    public abstract boolean hasBackuptime();

    public abstract long getBackuptime();

    public abstract boolean hasFromMarket();

    public abstract boolean getFromMarket();

    public abstract boolean hasMarketUrl();

    public abstract String getMarketUrl();

    public abstract boolean hasIconInHome();

    public abstract boolean getIconInHome();

    public abstract boolean hasIconSize();

    public abstract long getIconSize();

    public abstract boolean hasIconTimeStamp();

    public abstract long getIconTimeStamp();

    public abstract boolean hasApkTimeStamp();

    public abstract long getApkTimeStamp();
  }

  /**
   * Message of six fields: an int32 data version, checksum text, int64 size and time, an optional
   * remote ID text, and an encryption flag; every field except the remote ID is required.
   */
  public static final class AppBaseData extends GeneratedMessageLite
    implements AppProtos.AppBaseDataOrBuilder
  {
    private static final long serialVersionUID = 0L;
    /**
     * In the parser these appear as tags 8 (field 1, varint), 18 (field 2, text), 24, 32 (fields 3
     * and 4, varints), 42 (field 5, text) and 48 (field 6, varint).
     */
    public static final int DATAVERSION_FIELD_NUMBER = 1;
    public static final int DATASHA1_FIELD_NUMBER = 2;
    public static final int DATASIZE_FIELD_NUMBER = 3;
    public static final int TIME_FIELD_NUMBER = 4;
    public static final int REMOTEID_FIELD_NUMBER = 5;
    public static final int ENCRYPTED_FIELD_NUMBER = 6;
    private static final AppBaseData defaultInstance;
    /**
     * Presence mask: bit n marks field n + 1, from 0x1 for dataVersion to 0x20 for encrypted.
     */
    private int bitField0_;
    private int dataVersion_;
    private Object dataSHA1_;
    private long dataSize_;
    private long time_;
    private Object remoteID_;
    private boolean encrypted_;
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;

    private AppBaseData(Builder builder)
    {
      super(builder);
    }

    private AppBaseData(boolean noInit)
    {
    }

    public static AppBaseData getDefaultInstance()
    {
      return defaultInstance;
    }

    public AppBaseData getDefaultInstanceForType()
    {
      return defaultInstance;
    }

    public boolean hasDataVersion()
    {
      return (this.bitField0_ & 0x1) == 1;
    }

    public int getDataVersion()
    {
      return this.dataVersion_;
    }

    public boolean hasDataSHA1()
    {
      return (this.bitField0_ & 0x2) == 2;
    }

    /**
     * Same lazy decoding as the other text getters: valid UTF-8 is kept as a String, invalid bytes
     * stay stored as they are.
     */
    public String getDataSHA1()
    {
      Object ref = this.dataSHA1_;
      if (ref instanceof String) {
        return ((String)ref);
      }
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (Internal.isValidUtf8(bs)) {
        this.dataSHA1_ = s;
      }
      return s;
    }

    /**
     * Encodes a String form once and keeps the ByteString for the size and write paths that
     * follow.
     */
    private ByteString getDataSHA1Bytes()
    {
      Object ref = this.dataSHA1_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String)ref);
        this.dataSHA1_ = b;
        return b;
      }
      return ((ByteString)ref);
    }

    public boolean hasDataSize()
    {
      return (this.bitField0_ & 0x4) == 4;
    }

    public long getDataSize()
    {
      return this.dataSize_;
    }

    public boolean hasTime()
    {
      return (this.bitField0_ & 0x8) == 8;
    }

    public long getTime()
    {
      return this.time_;
    }

    public boolean hasRemoteID()
    {
      return (this.bitField0_ & 0x10) == 16;
    }

    /**
     * Optional text field; returns the empty default when unset, with hasRemoteID false.
     */
    public String getRemoteID()
    {
      Object ref = this.remoteID_;
      if (ref instanceof String) {
        return ((String)ref);
      }
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (Internal.isValidUtf8(bs)) {
        this.remoteID_ = s;
      }
      return s;
    }

    private ByteString getRemoteIDBytes()
    {
      Object ref = this.remoteID_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String)ref);
        this.remoteID_ = b;
        return b;
      }
      return ((ByteString)ref);
    }

    public boolean hasEncrypted()
    {
      return (this.bitField0_ & 0x20) == 32;
    }

    public boolean getEncrypted()
    {
      return this.encrypted_;
    }

    /**
     * Fills the default instance's values so its text getters have a String to return.
     */
    private void initFields()
    {
      this.dataVersion_ = 0;
      this.dataSHA1_ = "";
      this.dataSize_ = 0L;
      this.time_ = 0L;
      this.remoteID_ = "";
      this.encrypted_ = false;
    }

    /**
     * Requires fields 1, 2, 3, 4 and 6; only remoteID (field 5, bit 4) may be absent. The answer
     * is cached after the first call.
     */
    public final boolean isInitialized()
    {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized != -1)
        return isInitialized == 1;
      if (!(hasDataVersion())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      if (!(hasDataSHA1())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      if (!(hasDataSize())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      if (!(hasTime())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      if (!(hasEncrypted())) {
        this.memoizedIsInitialized = 0;
        return false;
      }
      this.memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes present fields in field-number order; the size is computed first so the text fields
     * hold their byte forms for the writes.
     */
    public void writeTo(CodedOutputStream output)
      throws IOException
    {
      getSerializedSize();
      if ((this.bitField0_ & 0x1) == 1)
        output.writeInt32(1, this.dataVersion_);
      if ((this.bitField0_ & 0x2) == 2)
        output.writeBytes(2, getDataSHA1Bytes());
      if ((this.bitField0_ & 0x4) == 4)
        output.writeInt64(3, this.dataSize_);
      if ((this.bitField0_ & 0x8) == 8)
        output.writeInt64(4, this.time_);
      if ((this.bitField0_ & 0x10) == 16)
        output.writeBytes(5, getRemoteIDBytes());
      if ((this.bitField0_ & 0x20) == 32)
        output.writeBool(6, this.encrypted_);
    }

    /**
     * Adds tag plus payload for each present field and caches the total. Worked example:
     * dataVersion 1 (1 + 1), a 40-byte checksum text (1 + 1 + 40), dataSize 1000 (1 + 2) and
     * encrypted (1 + 1) sum to 49 bytes before time is added.
     */
    public int getSerializedSize()
    {
      int size = this.memoizedSerializedSize;
      if (size != -1)
        return size;

      size = 0;
      if ((this.bitField0_ & 0x1) == 1)
        size += CodedOutputStream.computeInt32Size(1, this.dataVersion_);
      if ((this.bitField0_ & 0x2) == 2)
        size += CodedOutputStream.computeBytesSize(2, getDataSHA1Bytes());
      if ((this.bitField0_ & 0x4) == 4)
        size += CodedOutputStream.computeInt64Size(3, this.dataSize_);
      if ((this.bitField0_ & 0x8) == 8)
        size += CodedOutputStream.computeInt64Size(4, this.time_);
      if ((this.bitField0_ & 0x10) == 16)
        size += CodedOutputStream.computeBytesSize(5, getRemoteIDBytes());
      if ((this.bitField0_ & 0x20) == 32)
        size += CodedOutputStream.computeBoolSize(6, this.encrypted_);
      this.memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException
    {
      return super.writeReplace();
    }

    /**
     * Parses through Builder.mergeFrom and buildParsed; a missing required field throws
     * InvalidProtocolBufferException.
     */
    public static AppBaseData parseFrom(ByteString data)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data)).buildParsed();
    }

    public static AppBaseData parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
    }

    public static AppBaseData parseFrom(byte[] data)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data)).buildParsed();
    }

    public static AppBaseData parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return ((Builder)newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
    }

    public static AppBaseData parseFrom(InputStream input)
      throws IOException
    {
      return ((Builder)newBuilder().mergeFrom(input)).buildParsed();
    }

    public static AppBaseData parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return ((Builder)newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
    }

    /**
     * Reads one length-prefixed AppBaseData; returns null when the stream ends before the prefix.
     */
    public static AppBaseData parseDelimitedFrom(InputStream input)
      throws IOException
    {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      }
      return null;
    }

    public static AppBaseData parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      }
      return null;
    }

    public static AppBaseData parseFrom(CodedInputStream input)
      throws IOException
    {
      return ((Builder)newBuilder().mergeFrom(input)).buildParsed();
    }

    public static AppBaseData parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return newBuilder().mergeFrom(input, extensionRegistry)
        .buildParsed();
    }

    public static Builder newBuilder()
    {
      return Builder.create();
    }

    public Builder newBuilderForType()
    {
      return newBuilder();
    }

    public static Builder newBuilder(AppBaseData prototype)
    {
      return newBuilder().mergeFrom(prototype);
    }

    public Builder toBuilder()
    {
      return newBuilder(this);
    }

    /**
     * Builds the default instance when AppBaseData is first used; App's initialization reads it.
     */
    static
    {
      defaultInstance = new AppBaseData(true);
      defaultInstance.initFields();
    }

    /**
     * Mutable form of AppBaseData; setters set has-bits, clearers remove them, and buildPartial
     * copies the state into a new message.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<AppProtos.AppBaseData, Builder>
      implements AppProtos.AppBaseDataOrBuilder
    {
      private int bitField0_;
      private int dataVersion_;
      private Object dataSHA1_ = "";

      private long dataSize_;
      private long time_;
      private Object remoteID_ = "";

      private boolean encrypted_;

      private Builder()
      {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization()
      {
      }

      private static Builder create()
      {
        return new Builder();
      }

      /**
       * Resets all six fields and clears bits 0 to 5 with the masks -2, -3, -5, -9, -17 and -33.
       */
      public Builder clear()
      {
        super.clear();
        this.dataVersion_ = 0;
        this.bitField0_ &= -2;
        this.dataSHA1_ = "";
        this.bitField0_ &= -3;
        this.dataSize_ = 0L;
        this.bitField0_ &= -5;
        this.time_ = 0L;
        this.bitField0_ &= -9;
        this.remoteID_ = "";
        this.bitField0_ &= -17;
        this.encrypted_ = false;
        this.bitField0_ &= -33;
        return this;
      }

      public Builder clone()
      {
        return create().mergeFrom(buildPartial());
      }

      public AppProtos.AppBaseData getDefaultInstanceForType()
      {
        return AppProtos.AppBaseData.getDefaultInstance();
      }

      public AppProtos.AppBaseData build()
      {
        AppBaseData result = buildPartial();
        if (!(result.isInitialized()))
          throw newUninitializedMessageException(result);
        return result;
      }

      /**
       * Used by the parse methods; a missing required field surfaces as the checked
       * InvalidProtocolBufferException.
       */
      private AppProtos.AppBaseData buildParsed()
        throws InvalidProtocolBufferException
      {
        AppBaseData result = buildPartial();
        if (!(result.isInitialized())) {
          throw newUninitializedMessageException(result).asInvalidProtocolBufferException();
        }

        return result;
      }

      /**
       * Copies all six values and carries over only the set bits; no required-field check runs
       * here.
       */
      public AppProtos.AppBaseData buildPartial()
      {
        AppBaseData result = new AppBaseData(this);
        int from_bitField0_ = this.bitField0_;
        int to_bitField0_ = 0;
        if ((from_bitField0_ & 0x1) == 1) {
          to_bitField0_ |= 1;
        }
        result.dataVersion_ = this.dataVersion_;
        if ((from_bitField0_ & 0x2) == 2) {
          to_bitField0_ |= 2;
        }
        result.dataSHA1_ = this.dataSHA1_;
        if ((from_bitField0_ & 0x4) == 4) {
          to_bitField0_ |= 4;
        }
        result.dataSize_ = this.dataSize_;
        if ((from_bitField0_ & 0x8) == 8) {
          to_bitField0_ |= 8;
        }
        result.time_ = this.time_;
        if ((from_bitField0_ & 0x10) == 16) {
          to_bitField0_ |= 16;
        }
        result.remoteID_ = this.remoteID_;
        if ((from_bitField0_ & 0x20) == 32) {
          to_bitField0_ |= 32;
        }
        result.encrypted_ = this.encrypted_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites each field that other has set; for example, merging one with only time set
       * changes time and bit 3 alone.
       */
      public Builder mergeFrom(AppProtos.AppBaseData other)
      {
        if (other == AppProtos.AppBaseData.getDefaultInstance()) {
          return this;
        }
        if (other.hasDataVersion()) {
          setDataVersion(other.getDataVersion());
        }
        if (other.hasDataSHA1()) {
          setDataSHA1(other.getDataSHA1());
        }
        if (other.hasDataSize()) {
          setDataSize(other.getDataSize());
        }
        if (other.hasTime()) {
          setTime(other.getTime());
        }
        if (other.hasRemoteID()) {
          setRemoteID(other.getRemoteID());
        }
        if (other.hasEncrypted()) {
          setEncrypted(other.getEncrypted());
        }
        return this;
      }

      public final boolean isInitialized()
      {
        if (!(hasDataVersion()))
          return false;
        if (!(hasDataSHA1()))
          return false;
        if (!(hasDataSize()))
          return false;
        if (!(hasTime()))
          return false;
        if (!(hasEncrypted())) {
          return false;
        }
        return true;
      }

      /**
       * Tags are the field number shifted left three bits plus the wire type: 8, 24, 32 and 48 are
       * varints for fields 1, 3, 4 and 6, and 18 and 42 are length-delimited text for fields 2 and
       * 5. Unknown tags are skipped, and tag 0 ends the loop.
       */
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException
      {
        while (true)
        {
          int tag = input.readTag();
          switch (tag) {
          case 0:
            return this;
          case 8:
            this.bitField0_ |= 1;
            this.dataVersion_ = input.readInt32();
            break;
          case 18:
            this.bitField0_ |= 2;
            // Kept as bytes; decoded to text only when a getter asks for it.
            this.dataSHA1_ = input.readBytes();
            break;
          case 24:
            this.bitField0_ |= 4;
            this.dataSize_ = input.readInt64();
            break;
          case 32:
            this.bitField0_ |= 8;
            this.time_ = input.readInt64();
            break;
          case 42:
            this.bitField0_ |= 16;
            this.remoteID_ = input.readBytes();
            break;
          case 48:
            this.bitField0_ |= 32;
            // readBool treats any nonzero varint as true.
            this.encrypted_ = input.readBool();
            break;
          default:
            if (!(parseUnknownField(input, extensionRegistry, tag))) {
              return this;
            }
          }

          continue;
        }
      }

      public boolean hasDataVersion()
      {
        return (this.bitField0_ & 0x1) == 1;
      }

      public int getDataVersion() {
        return this.dataVersion_;
      }

      public Builder setDataVersion(int value) {
        this.bitField0_ |= 1;
        this.dataVersion_ = value;

        return this;
      }

      public Builder clearDataVersion() {
        this.bitField0_ &= -2;
        this.dataVersion_ = 0;

        return this;
      }

      public boolean hasDataSHA1() {
        return (this.bitField0_ & 0x2) == 2;
      }

      /**
       * Decodes stored bytes and always keeps the resulting String, whether or not the bytes are
       * valid UTF-8.
       */
      public String getDataSHA1() {
        Object ref = this.dataSHA1_;
        if (!(ref instanceof String)) {
          String s = ((ByteString)ref).toStringUtf8();
          this.dataSHA1_ = s;
          return s;
        }
        return ((String)ref);
      }

      /**
       * Rejects null and sets bit 1; the checksum text is stored as given, with no length or
       * character check.
       */
      public Builder setDataSHA1(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 2;
        this.dataSHA1_ = value;

        return this;
      }

      public Builder clearDataSHA1()
      {
        this.bitField0_ &= -3;
        this.dataSHA1_ = AppBaseData.getDefaultInstance().getDataSHA1();

        return this;
      }

      /**
       * Stores raw bytes with no null check, setting the same bit as the String setter.
       */
      void setDataSHA1(ByteString value)
      {
        this.bitField0_ |= 2;
        this.dataSHA1_ = value;
      }

      public boolean hasDataSize() {
        return (this.bitField0_ & 0x4) == 4;
      }

      public long getDataSize() {
        return this.dataSize_;
      }

      public Builder setDataSize(long value) {
        this.bitField0_ |= 4;
        this.dataSize_ = value;

        return this;
      }

      public Builder clearDataSize() {
        this.bitField0_ &= -5;
        this.dataSize_ = 0L;

        return this;
      }

      public boolean hasTime() {
        return (this.bitField0_ & 0x8) == 8;
      }

      public long getTime() {
        return this.time_;
      }

      public Builder setTime(long value) {
        this.bitField0_ |= 8;
        this.time_ = value;

        return this;
      }

      public Builder clearTime() {
        this.bitField0_ &= -9;
        this.time_ = 0L;

        return this;
      }

      public boolean hasRemoteID() {
        return (this.bitField0_ & 0x10) == 16;
      }

      public String getRemoteID() {
        Object ref = this.remoteID_;
        if (!(ref instanceof String)) {
          String s = ((ByteString)ref).toStringUtf8();
          this.remoteID_ = s;
          return s;
        }
        return ((String)ref);
      }

      public Builder setRemoteID(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 16;
        this.remoteID_ = value;

        return this;
      }

      /**
       * Clearing the optional remote ID leaves the builder buildable.
       */
      public Builder clearRemoteID()
      {
        this.bitField0_ &= -17;
        this.remoteID_ = AppBaseData.getDefaultInstance().getRemoteID();

        return this;
      }

      void setRemoteID(ByteString value)
      {
        this.bitField0_ |= 16;
        this.remoteID_ = value;
      }

      public boolean hasEncrypted() {
        return (this.bitField0_ & 0x20) == 32;
      }

      public boolean getEncrypted() {
        return this.encrypted_;
      }

      /**
       * Setting false still marks the required flag as present.
       */
      public Builder setEncrypted(boolean value) {
        this.bitField0_ |= 32;
        this.encrypted_ = value;

        return this;
      }

      public Builder clearEncrypted() {
        this.bitField0_ &= -33;
        this.encrypted_ = false;

        return this;
      }
    }
  }

  /**
   * Read-only view shared by AppBaseData and its Builder, so reading code can take either.
   */
  public static abstract interface AppBaseDataOrBuilder extends MessageLiteOrBuilder
  {
    public abstract boolean hasDataVersion();

    public abstract int getDataVersion();

    public abstract boolean hasDataSHA1();

    public abstract String getDataSHA1();

    public abstract boolean hasDataSize();

    public abstract long getDataSize();

    public abstract boolean hasTime();

    public abstract long getTime();

    public abstract boolean hasRemoteID();

    public abstract String getRemoteID();

    public abstract boolean hasEncrypted();

    public abstract boolean getEncrypted();
  }

  /**
   * Read-only view of App shared by the message and its Builder; getDesc and getBaseData return
   * the default instances when the matching has method is false.
   */
  public static abstract interface AppOrBuilder extends MessageLiteOrBuilder
  {
    public abstract boolean hasDesc();

    public abstract AppProtos.AppDesc getDesc();

    public abstract boolean hasBaseData();

    public abstract AppProtos.AppBaseData getBaseData();
  }
}
