; The product of a list in continuation-passing style: a zero returns at once.
(define (product lst k)
  (cond ((null? lst) (k 1))
        ((= (car lst) 0) 0)
        (else (product (cdr lst) (lambda (p) (k (* (car lst) p)))))))
(product '(1 2 3 4) (lambda (x) x))
(product '(5 0 7) (lambda (x) (+ x 1000)))
