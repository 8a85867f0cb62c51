/*
 * The C++ side of jni/Mp4TrimJni: cuts an MP4 to a time span without re-encoding.
 *
 * The video track starts at the last sync sample at or before the span's start, every other track
 * from that same time, and all of them stop before the span's end. The output holds ftyp, the other
 * top-level boxes of the input, moov with its durations and sample tables rewritten for the kept
 * samples, and one mdat with their bytes, chunks in the input's order.
 */
#include <jni.h>

#include <algorithm>
#include <cstdint>
#include <fstream>
#include <stdexcept>
#include <string>
#include <vector>

namespace {

using Bytes = std::vector<uint8_t>;

constexpr uint32_t fourcc(const char (&s)[5]) {
    return uint32_t(uint8_t(s[0])) << 24 | uint32_t(uint8_t(s[1])) << 16 | uint32_t(uint8_t(s[2])) << 8 | uint8_t(s[3]);
}

/** What trim returns: 0 or a failure. */
enum Result : jlong { OK = 0, NO_INPUT = -1, NOT_MP4 = -2, EMPTY_SPAN = -3, NO_SAMPLES = -4, WRITE_FAILED = -5 };

/** Thrown when a box or a table runs past its end or lacks what an MP4 must have. */
struct Malformed : std::runtime_error {
    Malformed() : std::runtime_error("malformed MP4") {}
};

/** Big-endian reads inside a buffer. */
class Reader {
public:
    Reader(const uint8_t* data, size_t size, size_t pos = 0) : mData(data), mSize(size), mPos(pos) {
        if (pos > size) throw Malformed();
    }
    explicit Reader(const Bytes& data, size_t pos = 0) : Reader(data.data(), data.size(), pos) {}
    uint32_t u32() { return uint32_t(take(4)); }
    uint64_t u64() { return take(8); }
    void skip(size_t n) { need(n); mPos += n; }
private:
    void need(size_t n) const { if (n > mSize - mPos) throw Malformed(); }
    uint64_t take(size_t n) {
        need(n);
        uint64_t value = 0;
        for (size_t i = 0; i < n; i++) value = value << 8 | mData[mPos++];
        return value;
    }
    const uint8_t* mData;
    size_t mSize;
    size_t mPos;
};

void put32(Bytes& out, uint64_t v) { for (int s = 24; s >= 0; s -= 8) out.push_back(uint8_t(v >> s)); }
void put64(Bytes& out, uint64_t v) { for (int s = 56; s >= 0; s -= 8) out.push_back(uint8_t(v >> s)); }

/** Overwrites `width` bytes (4 or 8) at `at` with v. */
void setAt(Bytes& b, size_t at, uint64_t v, int width) {
    if (at + width > b.size()) throw Malformed();
    for (int i = width - 1; i >= 0; i--, v >>= 8) b[at + i] = uint8_t(v);
}

/** A box of moov: the containers on the way to the sample tables are parsed, every other box kept as bytes. */
struct Box {
    uint32_t type = 0;
    bool container = false;
    Bytes payload;              // everything after the header, for a leaf
    std::vector<Box> children;  // for a container

    Box* child(uint32_t t) {
        for (auto& c : children) if (c.type == t) return &c;
        return nullptr;
    }
    Box& need(uint32_t t) {
        Box* c = child(t);
        if (c == nullptr) throw Malformed();
        return *c;
    }
};

bool isContainer(uint32_t type) {
    return type == fourcc("moov") || type == fourcc("trak") || type == fourcc("mdia") ||
           type == fourcc("minf") || type == fourcc("stbl");
}

std::vector<Box> parseBoxes(const uint8_t* data, size_t size) {
    std::vector<Box> boxes;
    size_t pos = 0;
    while (size - pos >= 8) {
        Reader r(data, size, pos);
        uint64_t boxSize = r.u32();
        Box box;
        box.type = r.u32();
        size_t header = 8;
        if (boxSize == 1) { boxSize = r.u64(); header = 16; }
        else if (boxSize == 0) boxSize = size - pos;
        if (boxSize < header || boxSize > size - pos) throw Malformed();
        box.container = isContainer(box.type);
        if (box.container) box.children = parseBoxes(data + pos + header, boxSize - header);
        else box.payload.assign(data + pos + header, data + pos + boxSize);
        boxes.push_back(std::move(box));
        pos += boxSize;
    }
    return boxes;
}

void writeBox(Bytes& out, const Box& box) {
    size_t start = out.size();
    put32(out, 0);
    put32(out, box.type);
    if (box.container) for (const auto& c : box.children) writeBox(out, c);
    else out.insert(out.end(), box.payload.begin(), box.payload.end());
    setAt(out, start, out.size() - start, 4);
}

/** One sample of a track, from its sample tables. */
struct Sample {
    uint64_t offset = 0;     // in the input file
    uint32_t size = 0;
    uint64_t dts = 0;        // decode time, in the track's timescale
    uint32_t duration = 0;
    uint32_t ctsOffset = 0;  // the ctts value as it is stored (signed in version 1)
    uint32_t descIndex = 0;  // stsd entry
    uint32_t chunk = 0;      // input chunk
    bool sync = true;
};

/** A run of kept samples that is contiguous in the input and becomes one chunk of the output. */
struct Chunk {
    uint64_t srcOffset;
    uint64_t size;
    uint32_t samples;
    uint32_t descIndex;
    uint64_t dstOffset;  // from the start of mdat's data
};

struct Track {
    Box* trak = nullptr;
    Box* stbl = nullptr;
    uint32_t timescale = 0;
    bool video = false;
    uint32_t fixedSize = 0;  // stsz's size when every sample has it
    std::vector<Sample> samples;
    size_t first = 0, last = 0;  // kept samples: [first, last)
    std::vector<Chunk> chunks;
};

/** Where a field of a full box lies in its payload: at v0 in a version 0 box, at v1 in a version 1 box. */
size_t fieldAt(const Box& box, size_t v0, size_t v1) { return box.payload.at(0) == 1 ? v1 : v0; }

void loadSamples(Track& t) {
    Box& stbl = *t.stbl;
    Reader sz(stbl.need(fourcc("stsz")).payload, 4);
    t.fixedSize = sz.u32();
    uint32_t count = sz.u32();
    t.samples.resize(count);
    for (auto& s : t.samples) s.size = t.fixedSize != 0 ? t.fixedSize : sz.u32();

    Reader stts(stbl.need(fourcc("stts")).payload, 4);
    size_t i = 0;
    uint64_t dts = 0;
    for (uint32_t n = stts.u32(); n > 0; n--) {
        uint32_t runs = stts.u32(), delta = stts.u32();
        for (; runs > 0 && i < count; runs--, i++, dts += delta) {
            t.samples[i].dts = dts;
            t.samples[i].duration = delta;
        }
    }
    if (i < count) throw Malformed();

    if (Box* ctts = stbl.child(fourcc("ctts"))) {
        Reader r(ctts->payload, 4);
        i = 0;
        for (uint32_t n = r.u32(); n > 0; n--) {
            uint32_t runs = r.u32(), offset = r.u32();
            for (; runs > 0 && i < count; runs--, i++) t.samples[i].ctsOffset = offset;
        }
    }
    if (Box* stss = stbl.child(fourcc("stss"))) {
        for (auto& s : t.samples) s.sync = false;
        Reader r(stss->payload, 4);
        for (uint32_t n = r.u32(); n > 0; n--) {
            uint32_t number = r.u32();
            if (number >= 1 && number <= count) t.samples[number - 1].sync = true;
        }
    }

    std::vector<uint64_t> chunkOffsets;
    bool co64 = stbl.child(fourcc("co64")) != nullptr;
    Reader co(co64 ? stbl.need(fourcc("co64")).payload : stbl.need(fourcc("stco")).payload, 4);
    for (uint32_t n = co.u32(); n > 0; n--) chunkOffsets.push_back(co64 ? co.u64() : co.u32());

    Reader stsc(stbl.need(fourcc("stsc")).payload, 4);
    uint32_t entries = stsc.u32();
    i = 0;
    uint32_t firstChunk = entries > 0 ? stsc.u32() : 0;
    for (uint32_t e = 0; e < entries; e++) {
        uint32_t perChunk = stsc.u32(), descIndex = stsc.u32();
        uint32_t nextChunk = e + 1 < entries ? stsc.u32() : uint32_t(chunkOffsets.size() + 1);
        for (uint32_t c = firstChunk; c < nextChunk && c <= chunkOffsets.size(); c++) {
            uint64_t offset = chunkOffsets.at(c - 1);
            for (uint32_t k = 0; k < perChunk && i < count; k++, i++) {
                Sample& s = t.samples[i];
                s.offset = offset;
                s.chunk = c;
                s.descIndex = descIndex;
                offset += s.size;
            }
        }
        firstChunk = nextChunk;
    }
    if (i < count) throw Malformed();
}

/** stts and ctts: entry count, then (sample count, value) for each run of equal values. */
Bytes runLengths(Bytes head, const std::vector<uint32_t>& values) {
    std::vector<std::pair<uint32_t, uint32_t>> runs;
    for (uint32_t v : values) {
        if (!runs.empty() && runs.back().second == v) runs.back().first++;
        else runs.emplace_back(1, v);
    }
    put32(head, runs.size());
    for (const auto& run : runs) { put32(head, run.first); put32(head, run.second); }
    return head;
}

/**
 * Rewrites the track's sample tables for its kept samples, chunk offsets counted from `base` (where
 * mdat's data starts in the output), and its tkhd and mdhd durations. Returns the duration in the
 * movie's timescale.
 */
uint64_t rewriteTrack(Track& t, uint32_t movieTimescale, uint64_t base, bool co64) {
    Box& stbl = *t.stbl;
    std::vector<uint32_t> durations, ctsOffsets;
    Bytes stss(4, 0), stsz(4, 0), stsc(4, 0), offsets(4, 0);
    std::vector<uint32_t> syncNumbers;
    uint64_t duration = 0;
    for (size_t i = t.first; i < t.last; i++) {
        const Sample& s = t.samples[i];
        durations.push_back(s.duration);
        ctsOffsets.push_back(s.ctsOffset);
        if (s.sync) syncNumbers.push_back(uint32_t(i - t.first + 1));
        duration += s.duration;
    }
    stbl.need(fourcc("stts")).payload = runLengths(Bytes(4, 0), durations);
    if (Box* ctts = stbl.child(fourcc("ctts"))) ctts->payload = runLengths(Bytes(ctts->payload.begin(), ctts->payload.begin() + 4), ctsOffsets);
    if (Box* box = stbl.child(fourcc("stss"))) {
        put32(stss, syncNumbers.size());
        for (uint32_t n : syncNumbers) put32(stss, n);
        box->payload = stss;
    }

    put32(stsz, t.fixedSize);
    put32(stsz, t.last - t.first);
    if (t.fixedSize == 0) for (size_t i = t.first; i < t.last; i++) put32(stsz, t.samples[i].size);
    stbl.need(fourcc("stsz")).payload = stsz;

    size_t stscCount = 0;
    put32(stsc, 0);
    put32(offsets, t.chunks.size());
    for (size_t c = 0; c < t.chunks.size(); c++) {
        const Chunk& chunk = t.chunks[c];
        if (c == 0 || chunk.samples != t.chunks[c - 1].samples || chunk.descIndex != t.chunks[c - 1].descIndex) {
            put32(stsc, c + 1);
            put32(stsc, chunk.samples);
            put32(stsc, chunk.descIndex);
            stscCount++;
        }
        if (co64) put64(offsets, base + chunk.dstOffset);
        else put32(offsets, base + chunk.dstOffset);
    }
    setAt(stsc, 4, stscCount, 4);
    stbl.need(fourcc("stsc")).payload = stsc;
    Box* chunkOffsets = stbl.child(fourcc("stco")) ? stbl.child(fourcc("stco")) : &stbl.need(fourcc("co64"));
    chunkOffsets->type = co64 ? fourcc("co64") : fourcc("stco");
    chunkOffsets->payload = offsets;

    Box& mdhd = t.trak->need(fourcc("mdia")).need(fourcc("mdhd"));
    setAt(mdhd.payload, fieldAt(mdhd, 16, 24), duration, int(fieldAt(mdhd, 4, 8)));
    uint64_t movieDuration = duration * movieTimescale / t.timescale;
    Box& tkhd = t.trak->need(fourcc("tkhd"));
    setAt(tkhd.payload, fieldAt(tkhd, 20, 28), movieDuration, int(fieldAt(tkhd, 4, 8)));
    return movieDuration;
}

/** A top-level box of the input file, left on disk. */
struct FileBox {
    uint32_t type;
    uint64_t offset;
    uint64_t size;
    uint32_t header;
};

Bytes readAt(std::ifstream& in, uint64_t offset, uint64_t size) {
    Bytes b(size);
    in.seekg(std::streamoff(offset));
    in.read(reinterpret_cast<char*>(b.data()), std::streamsize(size));
    if (!in) throw Malformed();
    return b;
}

std::vector<FileBox> listFileBoxes(std::ifstream& in) {
    in.seekg(0, std::ios::end);
    uint64_t fileSize = uint64_t(in.tellg());
    std::vector<FileBox> boxes;
    for (uint64_t pos = 0; fileSize - pos >= 8;) {
        Bytes head = readAt(in, pos, std::min<uint64_t>(16, fileSize - pos));
        Reader r(head);
        FileBox box{0, pos, r.u32(), 8};
        box.type = r.u32();
        if (box.size == 1) { box.size = r.u64(); box.header = 16; }
        else if (box.size == 0) box.size = fileSize - pos;
        if (box.size < box.header || box.size > fileSize - pos) throw Malformed();
        boxes.push_back(box);
        pos += box.size;
    }
    return boxes;
}

/** The object behind a handle of Mp4TrimJni. */
class Mp4Trimmer {
public:
    jlong trim(const std::string& inputPath, const std::string& outputPath, jint start, jint end) {
        start = std::max(start, 0);
        if (end <= start) return EMPTY_SPAN;
        std::ifstream in(inputPath, std::ios::binary);
        if (!in) return NO_INPUT;
        try {
            return cut(in, outputPath, uint64_t(start), uint64_t(end));
        } catch (const std::exception&) {
            return NOT_MP4;
        }
    }

private:
    jlong cut(std::ifstream& in, const std::string& outputPath, uint64_t start, uint64_t end) {
        Bytes head;  // ftyp, then the top-level boxes other than moov, mdat, free and skip
        Box moov;
        bool hasFtyp = false, hasMoov = false;
        for (const FileBox& fb : listFileBoxes(in)) {
            if (fb.type == fourcc("moov")) {
                Bytes bytes = readAt(in, fb.offset + fb.header, fb.size - fb.header);
                moov = Box{fb.type, true, {}, parseBoxes(bytes.data(), bytes.size())};
                hasMoov = true;
            } else if (fb.type == fourcc("ftyp")) {
                Bytes ftyp = readAt(in, fb.offset, fb.size);
                head.insert(head.begin(), ftyp.begin(), ftyp.end());
                hasFtyp = true;
            } else if (fb.type != fourcc("mdat") && fb.type != fourcc("free") && fb.type != fourcc("skip")) {
                Bytes other = readAt(in, fb.offset, fb.size);
                head.insert(head.end(), other.begin(), other.end());
            }
        }
        if (!hasFtyp || !hasMoov) return NOT_MP4;

        Box& mvhd = moov.need(fourcc("mvhd"));
        uint32_t movieTimescale = Reader(mvhd.payload, fieldAt(mvhd, 12, 20)).u32();
        std::vector<Track> tracks;
        for (auto& trak : moov.children) {
            if (trak.type != fourcc("trak")) continue;
            Track t;
            t.trak = &trak;
            // The edit list describes the input's timeline: without it the kept samples play as they are.
            trak.children.erase(std::remove_if(trak.children.begin(), trak.children.end(),
                [](const Box& b) { return b.type == fourcc("edts"); }), trak.children.end());
            Box& mdia = trak.need(fourcc("mdia"));
            Box& mdhd = mdia.need(fourcc("mdhd"));
            t.timescale = Reader(mdhd.payload, fieldAt(mdhd, 12, 20)).u32();
            Reader hdlr(mdia.need(fourcc("hdlr")).payload, 8);
            t.video = hdlr.u32() == fourcc("vide");
            t.stbl = &mdia.need(fourcc("minf")).need(fourcc("stbl"));
            if (t.timescale == 0) throw Malformed();
            loadSamples(t);
            tracks.push_back(std::move(t));
        }

        // The cut starts at cutTime / cutScale seconds: the video's last sync sample at or before start.
        uint64_t cutTime = start, cutScale = 1000;
        auto video = std::find_if(tracks.begin(), tracks.end(), [](const Track& t) { return t.video; });
        if (video != tracks.end() && !video->samples.empty()) {
            const Sample* key = &video->samples.front();
            for (const Sample& s : video->samples)
                if (s.sync && s.dts * 1000 <= start * video->timescale) key = &s;
            cutTime = key->dts;
            cutScale = video->timescale;
        }
        size_t kept = 0;
        for (Track& t : tracks) {
            auto& ss = t.samples;
            t.first = std::partition_point(ss.begin(), ss.end(), [&](const Sample& s) {
                return s.dts * cutScale < cutTime * t.timescale; }) - ss.begin();
            t.last = std::partition_point(ss.begin(), ss.end(), [&](const Sample& s) {
                return s.dts * 1000 < end * t.timescale; }) - ss.begin();
            t.last = std::max(t.first, t.last);
            for (size_t i = t.first; i < t.last; i++) {
                const Sample& s = ss[i];
                if (t.chunks.empty() || s.chunk != ss[i - 1].chunk || s.descIndex != t.chunks.back().descIndex)
                    t.chunks.push_back(Chunk{s.offset, 0, 0, s.descIndex, 0});
                t.chunks.back().size += s.size;
                t.chunks.back().samples++;
            }
            kept += t.last - t.first;
        }
        if (kept == 0) return NO_SAMPLES;

        // mdat keeps the chunks in the input's order, so the tracks stay interleaved.
        std::vector<Chunk*> order;
        for (Track& t : tracks) for (Chunk& c : t.chunks) order.push_back(&c);
        std::sort(order.begin(), order.end(), [](const Chunk* a, const Chunk* b) { return a->srcOffset < b->srcOffset; });
        uint64_t dataSize = 0;
        for (Chunk* c : order) { c->dstOffset = dataSize; dataSize += c->size; }
        uint64_t mdatHeader = dataSize + 8 > UINT32_MAX ? 16 : 8;

        // The moov's size does not depend on the offsets, only on stco or co64.
        auto buildMoov = [&](uint64_t base, bool co64) {
            uint64_t movieDuration = 0;
            for (Track& t : tracks) movieDuration = std::max(movieDuration, rewriteTrack(t, movieTimescale, base, co64));
            setAt(mvhd.payload, fieldAt(mvhd, 16, 24), movieDuration, int(fieldAt(mvhd, 4, 8)));
            Bytes bytes;
            writeBox(bytes, moov);
            return bytes;
        };
        bool co64 = head.size() + buildMoov(0, false).size() + mdatHeader + dataSize > UINT32_MAX;
        uint64_t base = head.size() + buildMoov(0, co64).size() + mdatHeader;
        Bytes moovBytes = buildMoov(base, co64);

        std::ofstream out(outputPath, std::ios::binary | std::ios::trunc);
        out.write(reinterpret_cast<const char*>(head.data()), std::streamsize(head.size()));
        out.write(reinterpret_cast<const char*>(moovBytes.data()), std::streamsize(moovBytes.size()));
        Bytes mdat;
        if (mdatHeader == 16) { put32(mdat, 1); put32(mdat, fourcc("mdat")); put64(mdat, dataSize + 16); }
        else { put32(mdat, dataSize + 8); put32(mdat, fourcc("mdat")); }
        out.write(reinterpret_cast<const char*>(mdat.data()), std::streamsize(mdat.size()));
        for (const Chunk* c : order) {
            in.seekg(std::streamoff(c->srcOffset));
            for (uint64_t left = c->size; left > 0 && out;) {
                size_t n = size_t(std::min<uint64_t>(left, mBuffer.size()));
                if (!in.read(mBuffer.data(), std::streamsize(n))) throw Malformed();
                out.write(mBuffer.data(), std::streamsize(n));
                left -= n;
            }
        }
        out.close();
        return out ? OK : WRITE_FAILED;
    }

    std::vector<char> mBuffer = std::vector<char>(1 << 20);  // copies sample bytes, reused across trims
};

std::string toString(JNIEnv* env, jstring s) {
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_brinotia_hypnos_jni_Mp4TrimJni_create(JNIEnv*, jobject) {
    return jlong(reinterpret_cast<intptr_t>(new Mp4Trimmer()));
}

JNIEXPORT jlong JNICALL Java_com_brinotia_hypnos_jni_Mp4TrimJni_trim(JNIEnv* env, jobject, jlong id, jstring inputPath,
                                                                     jstring outputPath, jint start, jint end) {
    auto* trimmer = reinterpret_cast<Mp4Trimmer*>(intptr_t(id));
    return trimmer->trim(toString(env, inputPath), toString(env, outputPath), start, end);
}

JNIEXPORT void JNICALL Java_com_brinotia_hypnos_jni_Mp4TrimJni_release(JNIEnv*, jobject, jlong id) {
    delete reinterpret_cast<Mp4Trimmer*>(intptr_t(id));
}

}  // extern "C"
