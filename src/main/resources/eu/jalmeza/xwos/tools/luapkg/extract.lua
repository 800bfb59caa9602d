-- Installer head written by MkInstaller: install({{"path", "base64"}, ...}) decodes each
-- entry's Base64, inflates the gzip member in it and writes the bytes to path under the
-- current folder. Lua 5.1 and later; no bit operators.

local B64 = {}
for i = 1, 64 do
  B64[("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"):byte(i)] = i - 1
end

local function unbase64(s)
  local out = {}
  for i = 1, #s - 3, 4 do
    local a, b, c, d = s:byte(i, i + 3)
    local n = B64[a] * 262144 + B64[b] * 4096 + (B64[c] or 0) * 64 + (B64[d] or 0)
    local bytes = string.char(math.floor(n / 65536), math.floor(n / 256) % 256, n % 256)
    if d == 61 then bytes = bytes:sub(1, c == 61 and 1 or 2) end
    out[#out + 1] = bytes
  end
  return table.concat(out)
end

-- base values and extra bits of the length codes 257..285 and distance codes 0..29
local LBASE, LEXT, DBASE, DEXT = {}, {}, {}, {}
do
  local base = 3
  for i = 0, 27 do
    LEXT[i] = math.max(0, math.floor(i / 4) - 1)
    LBASE[i] = base
    base = base + 2 ^ LEXT[i]
  end
  LBASE[28], LEXT[28] = 258, 0
  base = 1
  for i = 0, 29 do
    DEXT[i] = math.max(0, math.floor(i / 2) - 1)
    DBASE[i] = base
    base = base + 2 ^ DEXT[i]
  end
end

-- canonical Huffman code of the symbols from..to, by their code lengths
local function build(lengths, from, to)
  local h, offs = { count = {}, symbol = {} }, { [1] = 0 }
  for len = 0, 15 do h.count[len] = 0 end
  for s = from, to do h.count[lengths[s]] = h.count[lengths[s]] + 1 end
  for len = 1, 14 do offs[len + 1] = offs[len] + h.count[len] end
  for s = from, to do
    local len = lengths[s]
    if len > 0 then
      h.symbol[offs[len]] = s - from
      offs[len] = offs[len] + 1
    end
  end
  return h
end

local ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 }

-- inflates the deflate stream that starts at byte pos of data
local function inflate(data, pos)
  local bitbuf, bitcnt, out = 0, 0, {}

  local function bits(n)
    while bitcnt < n do
      bitbuf = bitbuf + data:byte(pos) * 2 ^ bitcnt
      pos, bitcnt = pos + 1, bitcnt + 8
    end
    local v = bitbuf % 2 ^ n
    bitbuf, bitcnt = math.floor(bitbuf / 2 ^ n), bitcnt - n
    return v
  end

  local function decode(h)
    local code, first, index = 0, 0, 0
    for len = 1, 15 do
      code = code + bits(1)
      local count = h.count[len]
      if code - count < first then return h.symbol[index + code - first] end
      index, first, code = index + count, (first + count) * 2, code * 2
    end
    error("bad Huffman code")
  end

  repeat
    local final, btype = bits(1), bits(2)
    if btype == 0 then
      -- stored: drop the rest of this byte, then LEN, NLEN and LEN bytes
      bitbuf, bitcnt = 0, 0
      local len = data:byte(pos) + data:byte(pos + 1) * 256
      for i = pos + 4, pos + 3 + len do out[#out + 1] = data:sub(i, i) end
      pos = pos + 4 + len
    else
      local lengths, nlen, ndist = {}, 288, 30
      if btype == 1 then
        for s = 0, 287 do lengths[s] = s < 144 and 8 or s < 256 and 9 or s < 280 and 7 or 8 end
        for s = 288, 317 do lengths[s] = 5 end
      else
        local ncode
        nlen, ndist, ncode = bits(5) + 257, bits(5) + 1, bits(4) + 4
        for i = 0, 18 do lengths[i] = 0 end
        for i = 1, ncode do lengths[ORDER[i]] = bits(3) end
        local lencode, i = build(lengths, 0, 18), 0
        lengths = {}
        while i < nlen + ndist do
          local sym, rep, val = decode(lencode), 1, 0
          if sym < 16 then val = sym
          elseif sym == 16 then rep, val = 3 + bits(2), lengths[i - 1]
          elseif sym == 17 then rep = 3 + bits(3)
          else rep = 11 + bits(7) end
          for _ = 1, rep do
            lengths[i] = val
            i = i + 1
          end
        end
      end
      local lit, dist = build(lengths, 0, nlen - 1), build(lengths, nlen, nlen + ndist - 1)
      while true do
        local sym = decode(lit)
        if sym < 256 then
          out[#out + 1] = string.char(sym)
        elseif sym == 256 then
          break
        else
          sym = sym - 257
          local len = LBASE[sym] + bits(LEXT[sym])
          local d = decode(dist)
          local distance = DBASE[d] + bits(DEXT[d])
          for _ = 1, len do out[#out + 1] = out[#out + 1 - distance] end
        end
      end
    end
  until final == 1
  return table.concat(out)
end

function install(entries)
  for _, entry in ipairs(entries) do
    local name = entry[1]
    local dir = name:match("^(.*)/[^/]*$")
    if dir then os.execute('mkdir -p "' .. dir .. '"') end
    local file = assert(io.open(name, "wb"))
    -- the gzip header is 10 bytes with no optional fields; the trailer is left unread
    file:write(inflate(unbase64(entry[2]), 11))
    file:close()
  end
end
