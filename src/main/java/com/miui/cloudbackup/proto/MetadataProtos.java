/*
 * Holds a lite protocol-buffer message with three required strings, optional strings and 64-bit
 * times, and a repeated list of App messages. A Builder collects values through setters or by
 * decoding a CodedInputStream tag by tag, and buildPartial copies them into an immutable Metadata
 * whose bitField0_ records which singular fields were set. The static parse helpers each run
 * newBuilder, a mergeFrom overload and buildParsed, so input missing udid, product or device name,
 * or holding an incomplete App, fails with InvalidProtocolBufferException. Serialization writes
 * only the set fields, in field-number order, after first computing and caching the encoded size.
 * String fields are stored as either String or ByteString and converted lazily in whichever
 * direction a caller needs.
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
import com.miui.cloudbackup.proto.AppProtos.App;
import com.miui.cloudbackup.proto.AppProtos.AppOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MetadataProtos {
    private MetadataProtos() {
    }

    /**
     * Does nothing, because no extensions are declared here; the registry passed in is left
     * unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Immutable once built, which is why the getters can cache converted strings and the size and
     * initialization results without ever invalidating them.
     */
    public static final class Metadata extends GeneratedMessageLite implements MetadataOrBuilder {
        /**
         * Wire field numbers; each must match a case in Builder.mergeFrom, where tag = field
         * number * 8 + wire type, so APP (5, length-delimited type 2) is read as tag 42 and
         * UPDATETIME (4, varint type 0) as tag 32.
         */
        public static final int APP_FIELD_NUMBER = 5;
        public static final int DEVICEID_FIELD_NUMBER = 10;
        public static final int DEVICENAME_FIELD_NUMBER = 3;
        public static final int IMEI_FIELD_NUMBER = 9;
        public static final int METADATAREMOTEID_FIELD_NUMBER = 6;
        public static final int PRODUCT_FIELD_NUMBER = 2;
        public static final int STARTBACKUPTIME_FIELD_NUMBER = 7;
        public static final int STARTREMOVETIME_FIELD_NUMBER = 8;
        public static final int UDID_FIELD_NUMBER = 1;
        public static final int UPDATETIME_FIELD_NUMBER = 4;
        /**
         * Built with the no-init constructor; its fields stay null until the static block below
         * runs initFields, and mergeFrom(Metadata) compares against this exact instance to skip
         * work.
         */
        private static final Metadata defaultInstance = new Metadata(true);
        private static final long serialVersionUID = 0;
        private List<App> app_;
        /**
         * Presence bits for the message: 1 udid, 2 product, 4 deviceName, 8 updateTime, 16
         * metaDataRemoteID, 32 startBackupTime, 64 startRemoveTime, 128 IMEI, 256 deviceId. The
         * repeated app field has no bit; its presence is just a non-empty list.
         */
        private int bitField0_;
        /**
         * Each Object-typed string field holds either a String or a ByteString; the getters swap
         * it for the other form on demand and keep the converted value.
         */
        private Object deviceId_;
        private Object deviceName_;
        private Object iMEI_;
        /**
         * Cached result of isInitialized: -1 means not yet computed, 0 means a required field or
         * an App is incomplete, 1 means complete.
         */
        private byte memoizedIsInitialized;
        /**
         * Cached encoded byte size, -1 until getSerializedSize first runs.
         */
        private int memoizedSerializedSize;
        private Object metaDataRemoteID_;
        private Object product_;
        private long startBackupTime_;
        private long startRemoveTime_;
        private Object udid_;
        private long updateTime_;

        static {
            defaultInstance.initFields();
        }

        /**
         * Only resets the caches; buildPartial assigns every field and bitField0_ right after this
         * constructor returns.
         */
        private Metadata(Builder builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
        }

        /**
         * Used only for the default instance, whose field values come from initFields rather than
         * from a builder.
         */
        private Metadata(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
        }

        public static Metadata getDefaultInstance() {
            return defaultInstance;
        }

        public Metadata getDefaultInstanceForType() {
            return defaultInstance;
        }

        public boolean hasUdid() {
            // Bit 1 is set only when the builder had udid set, either through a setter or by
            // reading tag 10 from a stream.
            return (this.bitField0_ & 1) == 1;
        }

        /**
         * Decodes stored bytes to a String on first call; the decoded String replaces the bytes
         * only if they are valid UTF-8, so malformed input keeps its original bytes for
         * re-serialization and is decoded again on each call.
         */
        public String getUdid() {
            Object ref = this.udid_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (Internal.isValidUtf8(bs)) {
                this.udid_ = s;
            }
            return s;
        }

        /**
         * Encodes a stored String to UTF-8 bytes and keeps the bytes, so repeated size computation
         * and writing reuse one ByteString.
         */
        private ByteString getUdidBytes() {
            Object ref = this.udid_;
            if (!(ref instanceof String)) {
                return (ByteString) ref;
            }
            ByteString b = ByteString.copyFromUtf8((String) ref);
            this.udid_ = b;
            return b;
        }

        public boolean hasProduct() {
            return (this.bitField0_ & 2) == 2;
        }

        public String getProduct() {
            Object ref = this.product_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (Internal.isValidUtf8(bs)) {
                this.product_ = s;
            }
            return s;
        }

        private ByteString getProductBytes() {
            Object ref = this.product_;
            if (!(ref instanceof String)) {
                return (ByteString) ref;
            }
            ByteString b = ByteString.copyFromUtf8((String) ref);
            this.product_ = b;
            return b;
        }

        public boolean hasDeviceName() {
            return (this.bitField0_ & 4) == 4;
        }

        public String getDeviceName() {
            Object ref = this.deviceName_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (Internal.isValidUtf8(bs)) {
                this.deviceName_ = s;
            }
            return s;
        }

        private ByteString getDeviceNameBytes() {
            Object ref = this.deviceName_;
            if (!(ref instanceof String)) {
                return (ByteString) ref;
            }
            ByteString b = ByteString.copyFromUtf8((String) ref);
            this.deviceName_ = b;
            return b;
        }

        public boolean hasUpdateTime() {
            return (this.bitField0_ & 8) == 8;
        }

        public long getUpdateTime() {
            return this.updateTime_;
        }

        /**
         * Returns the internal list as-is; after buildPartial it is either an unmodifiable wrapper
         * or the shared empty list, so callers cannot change the message through it.
         */
        public List<App> getAppList() {
            return this.app_;
        }

        public List<? extends AppOrBuilder> getAppOrBuilderList() {
            return this.app_;
        }

        public int getAppCount() {
            return this.app_.size();
        }

        public App getApp(int index) {
            return this.app_.get(index);
        }

        public AppOrBuilder getAppOrBuilder(int index) {
            return this.app_.get(index);
        }

        public boolean hasMetaDataRemoteID() {
            return (this.bitField0_ & 16) == 16;
        }

        public String getMetaDataRemoteID() {
            Object ref = this.metaDataRemoteID_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (Internal.isValidUtf8(bs)) {
                this.metaDataRemoteID_ = s;
            }
            return s;
        }

        private ByteString getMetaDataRemoteIDBytes() {
            Object ref = this.metaDataRemoteID_;
            if (!(ref instanceof String)) {
                return (ByteString) ref;
            }
            ByteString b = ByteString.copyFromUtf8((String) ref);
            this.metaDataRemoteID_ = b;
            return b;
        }

        public boolean hasStartBackupTime() {
            return (this.bitField0_ & 32) == 32;
        }

        public long getStartBackupTime() {
            return this.startBackupTime_;
        }

        public boolean hasStartRemoveTime() {
            return (this.bitField0_ & 64) == 64;
        }

        public long getStartRemoveTime() {
            return this.startRemoveTime_;
        }

        public boolean hasIMEI() {
            return (this.bitField0_ & 128) == 128;
        }

        public String getIMEI() {
            Object ref = this.iMEI_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (Internal.isValidUtf8(bs)) {
                this.iMEI_ = s;
            }
            return s;
        }

        private ByteString getIMEIBytes() {
            Object ref = this.iMEI_;
            if (!(ref instanceof String)) {
                return (ByteString) ref;
            }
            ByteString b = ByteString.copyFromUtf8((String) ref);
            this.iMEI_ = b;
            return b;
        }

        public boolean hasDeviceId() {
            return (this.bitField0_ & 256) == 256;
        }

        public String getDeviceId() {
            Object ref = this.deviceId_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (Internal.isValidUtf8(bs)) {
                this.deviceId_ = s;
            }
            return s;
        }

        private ByteString getDeviceIdBytes() {
            Object ref = this.deviceId_;
            if (!(ref instanceof String)) {
                return (ByteString) ref;
            }
            ByteString b = ByteString.copyFromUtf8((String) ref);
            this.deviceId_ = b;
            return b;
        }

        /**
         * Gives the default instance empty strings, zero times and the shared immutable empty
         * list; none of the presence bits are set.
         */
        private void initFields() {
            this.udid_ = "";
            this.product_ = "";
            this.deviceName_ = "";
            this.updateTime_ = 0;
            this.app_ = Collections.emptyList();
            this.metaDataRemoteID_ = "";
            this.startBackupTime_ = 0;
            this.startRemoveTime_ = 0;
            this.iMEI_ = "";
            this.deviceId_ = "";
        }

        /**
         * Checks the three required strings and then each App in order, stopping at the first
         * failure and caching the outcome so later calls cost nothing.
         */
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != -1) {
                return 1 == isInitialized;
            }
            if (!hasUdid()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (!hasProduct()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (!hasDeviceName()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                int i = 0;
                while (i < getAppCount()) {
                    if (!getApp(i).isInitialized()) {
                        this.memoizedIsInitialized = 0;
                        return false;
                    }
                    i++;
                }
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            // Computes and caches the size first; this also turns every set string field into its
            // cached ByteString, so the writes below reuse those bytes.
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeBytes(1, getUdidBytes());
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeBytes(2, getProductBytes());
            }
            if ((this.bitField0_ & 4) == 4) {
                output.writeBytes(3, getDeviceNameBytes());
            }
            if ((this.bitField0_ & 8) == 8) {
                output.writeInt64(4, this.updateTime_);
            }
            // Every App is written as its own field-5 entry, one per element, with no presence
            // bit; an empty list writes nothing.
            for (int i = 0; i < this.app_.size(); i++) {
                output.writeMessage(5, this.app_.get(i));
            }
            if ((this.bitField0_ & 16) == 16) {
                output.writeBytes(6, getMetaDataRemoteIDBytes());
            }
            if ((this.bitField0_ & 32) == 32) {
                output.writeInt64(7, this.startBackupTime_);
            }
            if ((this.bitField0_ & 64) == 64) {
                output.writeInt64(8, this.startRemoveTime_);
            }
            if ((this.bitField0_ & 128) == 128) {
                output.writeBytes(9, getIMEIBytes());
            }
            if ((this.bitField0_ & 256) == 256) {
                output.writeBytes(10, getDeviceIdBytes());
            }
        }

        /**
         * Sums tag, length and payload bytes of each set field; for example a 2-byte udid costs
         * computeBytesSize(1, ...) = 1 tag byte + 1 length byte + 2 = 4 bytes, and updateTime 300
         * costs 1 tag byte + 2 varint bytes = 3.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if ((this.bitField0_ & 1) == 1) {
                size2 = 0 + CodedOutputStream.computeBytesSize(1, getUdidBytes());
            }
            if ((this.bitField0_ & 2) == 2) {
                size2 += CodedOutputStream.computeBytesSize(2, getProductBytes());
            }
            if ((this.bitField0_ & 4) == 4) {
                size2 += CodedOutputStream.computeBytesSize(3, getDeviceNameBytes());
            }
            if ((this.bitField0_ & 8) == 8) {
                size2 += CodedOutputStream.computeInt64Size(4, this.updateTime_);
            }
            // Each App adds its own tag, length prefix and nested size, so this recurses into
            // every App's getSerializedSize.
            for (int i = 0; i < this.app_.size(); i++) {
                size2 += CodedOutputStream.computeMessageSize(5, this.app_.get(i));
            }
            if ((this.bitField0_ & 16) == 16) {
                size2 += CodedOutputStream.computeBytesSize(6, getMetaDataRemoteIDBytes());
            }
            if ((this.bitField0_ & 32) == 32) {
                size2 += CodedOutputStream.computeInt64Size(7, this.startBackupTime_);
            }
            if ((this.bitField0_ & 64) == 64) {
                size2 += CodedOutputStream.computeInt64Size(8, this.startRemoveTime_);
            }
            if ((this.bitField0_ & 128) == 128) {
                size2 += CodedOutputStream.computeBytesSize(9, getIMEIBytes());
            }
            if ((this.bitField0_ & 256) == 256) {
                size2 += CodedOutputStream.computeBytesSize(10, getDeviceIdBytes());
            }
            // Cached permanently because a built message never changes its fields.
            this.memoizedSerializedSize = size2;
            return size2;
        }

        @Override
        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Parses a full buffer; unknown fields are skipped, and a missing required field raises
         * InvalidProtocolBufferException from buildParsed rather than an unchecked exception.
         */
        public static Metadata parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        public static Metadata parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry).buildParsed();
        }

        public static Metadata parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        public static Metadata parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry).buildParsed();
        }

        public static Metadata parseFrom(InputStream input) throws IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }

        public static Metadata parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return newBuilder().mergeFrom(input, extensionRegistry).buildParsed();
        }

        /**
         * Reads a length-prefixed message; returns null when mergeDelimitedFrom reports the stream
         * ended before any message started.
         */
        public static Metadata parseDelimitedFrom(InputStream input) throws IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input)) {
                return builder.buildParsed();
            }
            return null;
        }

        public static Metadata parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
                return builder.buildParsed();
            }
            return null;
        }

        public static Metadata parseFrom(CodedInputStream input) throws IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }

        public static Metadata parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return newBuilder().mergeFrom(input, extensionRegistry).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies the prototype's set fields and its App list into a new builder, so editing the
         * builder does not affect the prototype.
         */
        public static Builder newBuilder(Metadata prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Mutable accumulator for Metadata; it is not synchronized and each instance is meant to
         * be used by one caller at a time.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<Metadata, Builder> implements MetadataOrBuilder {
            /**
             * Builder presence bits: 1, 2, 4 and 8 as in the message, 16 means app_ is a private
             * ArrayList owned by this builder, then 32 metaDataRemoteID, 64 startBackupTime, 128
             * startRemoveTime, 256 IMEI, 512 deviceId. buildPartial maps these to the message
             * layout.
             */
            private int bitField0_;
            /**
             * Starts as the shared immutable empty list; ensureAppIsMutable copies it before the
             * first change.
             */
            private List<App> app_ = Collections.emptyList();
            private long startBackupTime_;
            private long startRemoveTime_;
            private long updateTime_;
            private Object udid_ = "";
            private Object product_ = "";
            private Object deviceName_ = "";
            private Object metaDataRemoteID_ = "";
            private Object iMEI_ = "";
            private Object deviceId_ = "";

            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * Empty; the constructor calls it but it sets up nothing.
             */
            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Each mask is the complement of one bit, for example -2 clears bit 1 and -513 clears
             * bit 512. Clearing bit 16 together with swapping in the empty list means the next App
             * change allocates a fresh ArrayList.
             */
            public Builder clear() {
                super.clear();
                this.udid_ = "";
                this.bitField0_ &= -2;
                this.product_ = "";
                this.bitField0_ &= -3;
                this.deviceName_ = "";
                this.bitField0_ &= -5;
                this.updateTime_ = 0;
                this.bitField0_ &= -9;
                this.app_ = Collections.emptyList();
                this.bitField0_ &= -17;
                this.metaDataRemoteID_ = "";
                this.bitField0_ &= -33;
                this.startBackupTime_ = 0;
                this.bitField0_ &= -65;
                this.startRemoveTime_ = 0;
                this.bitField0_ &= -129;
                this.iMEI_ = "";
                this.bitField0_ &= -257;
                this.deviceId_ = "";
                this.bitField0_ &= -513;
                return this;
            }

            /**
             * Round-trips through buildPartial, which freezes this builder's App list; both
             * builders then share that frozen list, and whichever changes it first makes its own
             * copy.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Metadata getDefaultInstanceForType() {
                return Metadata.getDefaultInstance();
            }

            /**
             * Throws an unchecked UninitializedMessageException when udid, product or deviceName
             * is unset or any App is incomplete.
             */
            public Metadata build() {
                Metadata result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            /**
             * Used by the parse helpers so incomplete decoded input surfaces as the checked
             * InvalidProtocolBufferException.
             */
            private Metadata buildParsed() throws InvalidProtocolBufferException {
                Metadata result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result).asInvalidProtocolBufferException();
            }

            /**
             * Never checks required fields; it copies values as they are, so the returned message
             * may report isInitialized false.
             */
            public Metadata buildPartial() {
                Metadata result = new Metadata(this);
                // The builder's bits above 8 sit one position higher than the message's, so each
                // is shifted down when copied, for example builder bit 512 for deviceId becomes
                // message bit 256.
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) == 1) {
                    to_bitField0_ = 0 | 1;
                }
                result.udid_ = this.udid_;
                if ((from_bitField0_ & 2) == 2) {
                    to_bitField0_ |= 2;
                }
                result.product_ = this.product_;
                if ((from_bitField0_ & 4) == 4) {
                    to_bitField0_ |= 4;
                }
                result.deviceName_ = this.deviceName_;
                if ((from_bitField0_ & 8) == 8) {
                    to_bitField0_ |= 8;
                }
                result.updateTime_ = this.updateTime_;
                // Freezes the list and drops ownership, so the message and the builder share one
                // unmodifiable list and a later addApp on this builder copies it instead of
                // mutating the built message.
                if ((this.bitField0_ & 16) == 16) {
                    this.app_ = Collections.unmodifiableList(this.app_);
                    this.bitField0_ &= -17;
                }
                result.app_ = this.app_;
                // Builder bit 32 (metaDataRemoteID) maps to message bit 16, because the builder
                // uses 16 for list ownership.
                if ((from_bitField0_ & 32) == 32) {
                    to_bitField0_ |= 16;
                }
                result.metaDataRemoteID_ = this.metaDataRemoteID_;
                if ((from_bitField0_ & 64) == 64) {
                    to_bitField0_ |= 32;
                }
                result.startBackupTime_ = this.startBackupTime_;
                if ((from_bitField0_ & 128) == 128) {
                    to_bitField0_ |= 64;
                }
                result.startRemoveTime_ = this.startRemoveTime_;
                if ((from_bitField0_ & 256) == 256) {
                    to_bitField0_ |= 128;
                }
                result.iMEI_ = this.iMEI_;
                if ((from_bitField0_ & 512) == 512) {
                    to_bitField0_ |= 256;
                }
                result.deviceId_ = this.deviceId_;
                // String fields are copied in whatever form they hold, so a String in the builder
                // stays a String in the message until getXBytes converts it.
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Overwrites this builder's singular fields only where the other message has them set,
             * and appends the other's Apps after any already held; merging the default instance is
             * a no-op.
             */
            public Builder mergeFrom(Metadata other) {
                if (other != Metadata.getDefaultInstance()) {
                    if (other.hasUdid()) {
                        setUdid(other.getUdid());
                    }
                    if (other.hasProduct()) {
                        setProduct(other.getProduct());
                    }
                    if (other.hasDeviceName()) {
                        setDeviceName(other.getDeviceName());
                    }
                    if (other.hasUpdateTime()) {
                        setUpdateTime(other.getUpdateTime());
                    }
                    if (!other.app_.isEmpty()) {
                        // When this builder holds no Apps it adopts the other message's
                        // unmodifiable list without copying, and clears bit 16 so a later change
                        // copies it first.
                        if (this.app_.isEmpty()) {
                            this.app_ = other.app_;
                            this.bitField0_ &= -17;
                        } else {
                            ensureAppIsMutable();
                            this.app_.addAll(other.app_);
                        }
                    }
                    if (other.hasMetaDataRemoteID()) {
                        setMetaDataRemoteID(other.getMetaDataRemoteID());
                    }
                    if (other.hasStartBackupTime()) {
                        setStartBackupTime(other.getStartBackupTime());
                    }
                    if (other.hasStartRemoveTime()) {
                        setStartRemoveTime(other.getStartRemoveTime());
                    }
                    if (other.hasIMEI()) {
                        setIMEI(other.getIMEI());
                    }
                    if (other.hasDeviceId()) {
                        setDeviceId(other.getDeviceId());
                    }
                }
                return this;
            }

            /**
             * Same checks as the message's isInitialized but not cached, because builder fields
             * keep changing.
             */
            public final boolean isInitialized() {
                if (!hasUdid()) {
                    return false;
                }
                if (!hasProduct()) {
                    return false;
                }
                if (!hasDeviceName()) {
                    return false;
                }
                int i = 0;
                while (i < getAppCount()) {
                    if (!getApp(i).isInitialized()) {
                        return false;
                    }
                    i++;
                }
                return true;
            }

            /**
             * Reads tags until 0 (end of input) and dispatches on the whole tag value. For example
             * 10 is field 1 wire type 2 (udid bytes) and 56 is field 7 wire type 0
             * (startBackupTime varint). A repeated singular field simply overwrites the earlier
             * value.
             */
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        // String fields are kept as raw bytes here; they are decoded to String
                        // only when a getter asks.
                        case 10:
                            this.bitField0_ |= 1;
                            this.udid_ = input.readBytes();
                            break;
                        case 18:
                            this.bitField0_ |= 2;
                            this.product_ = input.readBytes();
                            break;
                        case 26:
                            this.bitField0_ |= 4;
                            this.deviceName_ = input.readBytes();
                            break;
                        case 32:
                            this.bitField0_ |= 8;
                            this.updateTime_ = input.readInt64();
                            break;
                        // Each nested App is decoded into a fresh builder and added with
                        // buildPartial, so an incomplete App is not rejected here but later by the
                        // outer isInitialized, which checks every App.
                        case 42:
                            App.Builder subBuilder = App.newBuilder();
                            input.readMessage(subBuilder, extensionRegistry);
                            addApp(subBuilder.buildPartial());
                            break;
                        case 50:
                            this.bitField0_ |= 32;
                            this.metaDataRemoteID_ = input.readBytes();
                            break;
                        case 56:
                            this.bitField0_ |= 64;
                            this.startBackupTime_ = input.readInt64();
                            break;
                        case 64:
                            this.bitField0_ |= 128;
                            this.startRemoveTime_ = input.readInt64();
                            break;
                        case 74:
                            this.bitField0_ |= 256;
                            this.iMEI_ = input.readBytes();
                            break;
                        case 82:
                            this.bitField0_ |= 512;
                            this.deviceId_ = input.readBytes();
                            break;
                        // Any other tag, including a known field number with an unexpected wire
                        // type, is skipped through parseUnknownField; a false result ends this
                        // message, as with an end-group tag.
                        default:
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            public boolean hasUdid() {
                return (this.bitField0_ & 1) == 1;
            }

            /**
             * Unlike the message getter, this replaces the stored bytes with the decoded String
             * even when they are not valid UTF-8.
             */
            public String getUdid() {
                Object ref = this.udid_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                String s = ((ByteString) ref).toStringUtf8();
                this.udid_ = s;
                return s;
            }

            /**
             * Rejects null with NullPointerException and leaves the field and its bit unchanged in
             * that case.
             */
            public Builder setUdid(String value) {
                if (value != null) {
                    this.bitField0_ |= 1;
                    this.udid_ = value;
                    return this;
                }
                throw new NullPointerException();
            }

            /**
             * Clears the presence bit and restores the default instance's value, which initFields
             * set to an empty string.
             */
            public Builder clearUdid() {
                this.bitField0_ &= -2;
                this.udid_ = Metadata.getDefaultInstance().getUdid();
                return this;
            }

            /**
             * Package-private raw-bytes setter with no null check; the bytes are stored without
             * UTF-8 validation.
             */
            void setUdid(ByteString value) {
                this.bitField0_ |= 1;
                this.udid_ = value;
            }

            public boolean hasProduct() {
                return (this.bitField0_ & 2) == 2;
            }

            public String getProduct() {
                Object ref = this.product_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                String s = ((ByteString) ref).toStringUtf8();
                this.product_ = s;
                return s;
            }

            public Builder setProduct(String value) {
                if (value != null) {
                    this.bitField0_ |= 2;
                    this.product_ = value;
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearProduct() {
                this.bitField0_ &= -3;
                this.product_ = Metadata.getDefaultInstance().getProduct();
                return this;
            }

            void setProduct(ByteString value) {
                this.bitField0_ |= 2;
                this.product_ = value;
            }

            public boolean hasDeviceName() {
                return (this.bitField0_ & 4) == 4;
            }

            public String getDeviceName() {
                Object ref = this.deviceName_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                String s = ((ByteString) ref).toStringUtf8();
                this.deviceName_ = s;
                return s;
            }

            public Builder setDeviceName(String value) {
                if (value != null) {
                    this.bitField0_ |= 4;
                    this.deviceName_ = value;
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearDeviceName() {
                this.bitField0_ &= -5;
                this.deviceName_ = Metadata.getDefaultInstance().getDeviceName();
                return this;
            }

            void setDeviceName(ByteString value) {
                this.bitField0_ |= 4;
                this.deviceName_ = value;
            }

            public boolean hasUpdateTime() {
                return (this.bitField0_ & 8) == 8;
            }

            public long getUpdateTime() {
                return this.updateTime_;
            }

            /**
             * Any long is accepted, including 0, and setting 0 still marks the field present so it
             * is written.
             */
            public Builder setUpdateTime(long value) {
                this.bitField0_ |= 8;
                this.updateTime_ = value;
                return this;
            }

            public Builder clearUpdateTime() {
                this.bitField0_ &= -9;
                this.updateTime_ = 0;
                return this;
            }

            /**
             * Copy-on-write: replaces a shared or frozen list with a private ArrayList once, then
             * marks bit 16 so later changes skip the copy until buildPartial or clearApp drops
             * ownership.
             */
            private void ensureAppIsMutable() {
                if ((this.bitField0_ & 16) != 16) {
                    this.app_ = new ArrayList<>(this.app_);
                    this.bitField0_ |= 16;
                }
            }

            /**
             * Returns a read-only view over the live list, so later builder changes show through
             * it.
             */
            public List<App> getAppList() {
                return Collections.unmodifiableList(this.app_);
            }

            public int getAppCount() {
                return this.app_.size();
            }

            public App getApp(int index) {
                return this.app_.get(index);
            }

            /**
             * Throws IndexOutOfBoundsException from the list for an index outside 0 to size minus
             * 1.
             */
            public Builder setApp(int index, App value) {
                if (value != null) {
                    ensureAppIsMutable();
                    this.app_.set(index, value);
                    return this;
                }
                throw new NullPointerException();
            }

            /**
             * Calls build() on the given App builder, so an incomplete App throws here instead of
             * being stored.
             */
            public Builder setApp(int index, App.Builder builderForValue) {
                ensureAppIsMutable();
                this.app_.set(index, builderForValue.build());
                return this;
            }

            public Builder addApp(App value) {
                if (value != null) {
                    ensureAppIsMutable();
                    this.app_.add(value);
                    return this;
                }
                throw new NullPointerException();
            }

            /**
             * Index may equal the current size, which appends at the end.
             */
            public Builder addApp(int index, App value) {
                if (value != null) {
                    ensureAppIsMutable();
                    this.app_.add(index, value);
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder addApp(App.Builder builderForValue) {
                ensureAppIsMutable();
                this.app_.add(builderForValue.build());
                return this;
            }

            public Builder addApp(int index, App.Builder builderForValue) {
                ensureAppIsMutable();
                this.app_.add(index, builderForValue.build());
                return this;
            }

            /**
             * Appends each value in iteration order through the inherited addAll helper, after
             * making sure the list is owned.
             */
            public Builder addAllApp(Iterable<? extends App> values) {
                ensureAppIsMutable();
                addAll(values, this.app_);
                return this;
            }

            /**
             * Drops the list instead of emptying it, since it may be shared with a built message.
             */
            public Builder clearApp() {
                this.app_ = Collections.emptyList();
                this.bitField0_ &= -17;
                return this;
            }

            /**
             * Copies the list first when it is shared, so removal never touches a message already
             * built from it.
             */
            public Builder removeApp(int index) {
                ensureAppIsMutable();
                this.app_.remove(index);
                return this;
            }

            /**
             * Uses builder bit 32, which becomes bit 16 in the built message.
             */
            public boolean hasMetaDataRemoteID() {
                return (this.bitField0_ & 32) == 32;
            }

            public String getMetaDataRemoteID() {
                Object ref = this.metaDataRemoteID_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                String s = ((ByteString) ref).toStringUtf8();
                this.metaDataRemoteID_ = s;
                return s;
            }

            public Builder setMetaDataRemoteID(String value) {
                if (value != null) {
                    this.bitField0_ |= 32;
                    this.metaDataRemoteID_ = value;
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearMetaDataRemoteID() {
                this.bitField0_ &= -33;
                this.metaDataRemoteID_ = Metadata.getDefaultInstance().getMetaDataRemoteID();
                return this;
            }

            void setMetaDataRemoteID(ByteString value) {
                this.bitField0_ |= 32;
                this.metaDataRemoteID_ = value;
            }

            /**
             * Builder bit 64 maps to message bit 32 in buildPartial.
             */
            public boolean hasStartBackupTime() {
                return (this.bitField0_ & 64) == 64;
            }

            public long getStartBackupTime() {
                return this.startBackupTime_;
            }

            public Builder setStartBackupTime(long value) {
                this.bitField0_ |= 64;
                this.startBackupTime_ = value;
                return this;
            }

            public Builder clearStartBackupTime() {
                this.bitField0_ &= -65;
                this.startBackupTime_ = 0;
                return this;
            }

            /**
             * Builder bit 128 maps to message bit 64 in buildPartial.
             */
            public boolean hasStartRemoveTime() {
                return (this.bitField0_ & 128) == 128;
            }

            public long getStartRemoveTime() {
                return this.startRemoveTime_;
            }

            public Builder setStartRemoveTime(long value) {
                this.bitField0_ |= 128;
                this.startRemoveTime_ = value;
                return this;
            }

            public Builder clearStartRemoveTime() {
                this.bitField0_ &= -129;
                this.startRemoveTime_ = 0;
                return this;
            }

            /**
             * Builder bit 256 maps to message bit 128 in buildPartial.
             */
            public boolean hasIMEI() {
                return (this.bitField0_ & 256) == 256;
            }

            public String getIMEI() {
                Object ref = this.iMEI_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                String s = ((ByteString) ref).toStringUtf8();
                this.iMEI_ = s;
                return s;
            }

            public Builder setIMEI(String value) {
                if (value != null) {
                    this.bitField0_ |= 256;
                    this.iMEI_ = value;
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearIMEI() {
                this.bitField0_ &= -257;
                this.iMEI_ = Metadata.getDefaultInstance().getIMEI();
                return this;
            }

            void setIMEI(ByteString value) {
                this.bitField0_ |= 256;
                this.iMEI_ = value;
            }

            /**
             * Builder bit 512 maps to message bit 256 in buildPartial.
             */
            public boolean hasDeviceId() {
                return (this.bitField0_ & 512) == 512;
            }

            public String getDeviceId() {
                Object ref = this.deviceId_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                String s = ((ByteString) ref).toStringUtf8();
                this.deviceId_ = s;
                return s;
            }

            public Builder setDeviceId(String value) {
                if (value != null) {
                    this.bitField0_ |= 512;
                    this.deviceId_ = value;
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearDeviceId() {
                this.bitField0_ &= -513;
                this.deviceId_ = Metadata.getDefaultInstance().getDeviceId();
                return this;
            }

            void setDeviceId(ByteString value) {
                this.bitField0_ |= 512;
                this.deviceId_ = value;
            }
        }
    }

    /**
     * Read-only view shared by Metadata and its Builder, so code can read fields without knowing
     * whether it holds a finished message or one still being built.
     */
    public interface MetadataOrBuilder extends MessageLiteOrBuilder {
        App getApp(int i);

        int getAppCount();

        List<App> getAppList();

        String getDeviceId();

        String getDeviceName();

        String getIMEI();

        String getMetaDataRemoteID();

        String getProduct();

        long getStartBackupTime();

        long getStartRemoveTime();

        String getUdid();

        long getUpdateTime();

        boolean hasDeviceId();

        boolean hasDeviceName();

        boolean hasIMEI();

        boolean hasMetaDataRemoteID();

        boolean hasProduct();

        boolean hasStartBackupTime();

        boolean hasStartRemoveTime();

        boolean hasUdid();

        boolean hasUpdateTime();
    }
}
