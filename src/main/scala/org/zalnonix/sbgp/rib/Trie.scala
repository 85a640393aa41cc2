/*
 * Stores values under bit-prefixes of byte arrays in a 16-way trie that consumes one 4-bit nibble
 * per level, and supports exact-prefix lookup and longest-prefix match. Keys are first turned into
 * Quads (a nibble array plus an upper bound), and the Node methods recurse through children by
 * nibble value. A prefix whose length is not a multiple of four is copied into every child
 * covering its possible last-nibble values, so lookups only follow the key's real nibble.
 */
package org.zalnonix.sbgp.rib

import scala.collection.immutable.ListSet

class Trie[T] {
  private var trie: Node = new Node()
  /**
   * Counts distinct prefixes: a prefix copied into several range children counts once.
   */
  private[Trie] var _size = 0

  def size = _size

  def apply(key: Array[Byte]): Option[T] = {
    // The full bit length means no nibble is masked, so the lookup walks the whole key.
    val quads = toQuad(key, key.size * 8)
    trie.findEnclosing(quads).map(_.data)
  }

  def apply(key: Array[Byte], prefixLen: Int): Option[T] = {
    val quads = toQuad(key, key.size * 8)
    trie.findPrefix(quads, prefixLen, prefixLen).map(_.data)
  }

  def update(key: Array[Byte], prefixLen: Int, data: T) {
    val quads = toQuad(key, prefixLen)
    val l = new Leaf(quads, prefixLen, data)
    if (trie.update(quads, prefixLen, l))
      _size += 1
  }

  def remove(key: Array[Byte], prefixLen: Int) {
    val quads = toQuad(key, prefixLen)
    if (trie.remove(quads, prefixLen, prefixLen))
      _size -= 1
  }

  def clear() {
    _size = 0
    trie = new Node
  }

  private def toQuad(in: Array[Byte], plen: Int) = {
    var qs = in.flatMap(x => {
      Array[Byte](
        ((x >> 4) & 0xf).asInstanceOf[Byte], 
        (x & 0xf).asInstanceOf[Byte]
      )
    })
    var upper = 0.asInstanceOf[Byte]
    // Example for plen 9: idx1 is 3 and idx2 is 2, so nibbles from index 3 on are zeroed. Mask 8
    // keeps the top bit of nibble 2, and upper is that value ORed with 7, so nibble 0xA becomes 8
    // with upper 15, covering 8..15.
    val idx1 = math.ceil(plen / 4.0).asInstanceOf[Int]
    val idx2 = math.floor(plen / 4.0).asInstanceOf[Int]
    for (i <- idx1 until qs.size) qs(i) = 0
    if (idx2 < qs.size) {
      val (mask, compl) = plen % 4 match {
        // The whole nibble lies past the prefix, so it becomes 0 with upper 15; update never uses
        // this range because plen reaches exactly 0 at a node.
        case 0 => (0, 15)
        case 1 => (8, 7)
        case 2 => (12, 3)
        case 3 => (14, 1)
      }
      qs(idx2) = (qs(idx2) & mask).asInstanceOf[Byte]
      upper = (qs(idx2) | compl).asInstanceOf[Byte]
    }
    new Quads(qs, upper)
  }

  override def toString = trie.toString

  private class Quads(val q: Array[Byte], val upper: Byte) {
    override def toString = 
      "Quads(" + q.mkString("-") + ";" + upper + ")"
  }

  private class Leaf(val quads: Quads, val prefixLen: Int, val data: T) {
    def cmp(oq: Quads, pl: Int) = {
      this.prefixLen == pl && 
        quads.q.size == oq.q.size &&
        (0 until quads.q.size).forall(i => quads.q(i) == oq.q(i))
    }
    override def equals(other: Any) = other match {
      case other: Leaf =>
        cmp(other.quads, other.prefixLen)
      case _ =>
        false
    }
    override def hashCode = {
      quads.q.sum + prefixLen
    }
    override def toString =
      quads.q.mkString("-") + "/" + prefixLen + " -> " + data
  }

  private class Node {
    val children = new Array[Node](16)
    var leafs = ListSet[Leaf]()

    /**
     * iplen drops by 4 per level, so plen 9 goes 9, 5, 1, -3 and stops at depth three, the depth
     * where update stored it.
     */
    def findPrefix(quads: Quads, plen: Int, iplen: Int, idx: Int = 0): Option[Leaf] =
      // terminate recursion
      if (iplen <= 0) leafs.find(_.prefixLen == plen)

      // leaf is non existent; match failed
      else if (children(quads.q(idx)) == null)
        None

      // in any other case, keep looking
      else
        children(quads.q(idx)).findPrefix(quads, plen, iplen - 4, idx + 1)

    // longest prefix matching
    def findEnclosing(quads: Quads, idx: Int = 0): Option[Leaf] = {
      // Tries the deeper child first and only falls back to this node's leaves when nothing below
      // matched, which gives the longest match.
      val cand = 
        if (idx < quads.q.size && children(quads.q(idx)) != null)
          children(quads.q(idx)).findEnclosing(quads, idx + 1)
        else None
      if (cand.isDefined) cand
      else if (leafs.size > 0)
        // Prefixes such as /9 and /10 can end at the same depth, so the longest one here wins.
        Some(leafs.maxBy(_.prefixLen))
      else None
    }

    def update(quads: Quads, plen: Int, l: Leaf, idx: Int = 0): Boolean = {
      var upcount = false
      if (plen >= 4) {
        addNode(quads.q(idx))
        upcount = children(quads.q(idx)).update(quads, plen - 4, l, idx + 1)
      } else if (plen > 0) {
        //get range
        for (i <- (quads.q(idx).asInstanceOf[Int] to quads.upper.asInstanceOf[Int])) {
          // Inserts a copy into each child from the masked nibble up to upper; upcount is true if
          // any of them gained a new leaf.
          addNode(i)
          if (children(i).update(quads, plen - 4, l, idx + 1)) upcount = true
        }
      } else {
        val sz = leafs.size
        leafs = leafs - l // force replacement; prior L might == but !eq to L 
        leafs = leafs + l
        // Replacing an existing prefix leaves the size unchanged, so only a new prefix reports
        // true.
        upcount = leafs.size > sz
      }
      return upcount
    }

    def remove(quads: Quads, plen: Int, iplen: Int, idx: Int = 0): Boolean = {
      if (iplen >= 4)
        // Returns false as soon as the path is missing, without creating nodes.
        children(quads.q(idx)) != null && children(quads.q(idx)).remove(quads, plen, iplen - 4, idx + 1)
      else if (iplen > 0) {
        var downcount = false
        for (i <- (quads.q(idx).asInstanceOf[Int] to quads.upper.asInstanceOf[Int])) {
          if (children(i) != null) {
            if (children(i).remove(quads, plen, iplen - 4, idx + 1)) {
              downcount = true
            }
          }
        }
        downcount
      } else {
        // The nibble path already fixes the key bits, so matching on prefix length alone picks the
        // right leaf.
        leafs.find(_.prefixLen == plen) match {
          case Some(l) =>
            leafs = leafs - l
            true
          case None =>
            false
        }
      }
    }

    private def addNode(idx: Int) {
      // Locks on this node, so only one caller can create a given child.
      synchronized {
        if (children(idx) == null)
          children(idx) = new Node()
      }
    }

    override def toString = toString(0)
    /**
     * Prints each leaf, then all 16 child slots, empty ones included, indenting one space per
     * level.
     */
    def toString(indent: Int): String = {
      var str = ""
      leafs.foreach(l => 
        str += (" " * indent) + "LEAF: " + l + "\n"
      )
      for (i <- 0 until children.size) {
        if (children(i) == null) 
          str += (" " * indent) + "NODE " + i + " EMPTY\n"
        else
          str += (" " * indent) + "NODE " + i + ":\n" + 
            children(i).toString(indent + 1)
      }
      str
    }
  }
}
